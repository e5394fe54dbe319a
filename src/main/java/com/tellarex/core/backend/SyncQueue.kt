package com.tellarex.core.backend

/**
 * Persisted queue of tournament ids awaiting sync to Supabase.
 *
 * Each entry records the signed-in account it was queued under
 * (`"<uuid>@<userId>"`), so a queued write-back is only flushed for the
 * account that produced it.
 */
class SyncQueue(
    private val prefs: KeyValueStore,
    private val key: String = DEFAULT_KEY,
) {
    /**
     * Add to the pending set, recording the signed-in [accountId] (when there
     * is one) so the entry is only flushed for that same account.
     */
    fun enqueue(id: String, accountId: String? = null) {
        val entries = storedEntries()
        val normalized = id.uuidParam()
        if (entries.any { idOf(it) == normalized }) return
        persist(entries + entry(normalized, accountId))
    }

    fun remove(id: String) {
        val normalized = id.uuidParam()
        persist(storedEntries().filterNot { idOf(it) == normalized })
    }

    /** Every pending id, regardless of account. */
    val pendingIds: List<String>
        get() = storedEntries().mapNotNull { idOf(it).canonicalUuid() }

    /**
     * Pending ids recorded under [accountId]. Entries recorded without an
     * account are included as well.
     */
    fun pendingIds(accountId: String): List<String> =
        storedEntries()
            .filter { accountOf(it) == null || accountOf(it) == accountId }
            .mapNotNull { idOf(it).canonicalUuid() }

    fun isEmpty(): Boolean = storedEntries().isEmpty()

    private fun storedEntries(): List<String> = prefs.getStringList(key)

    private fun persist(entries: List<String>) {
        prefs.putStringList(key, entries)
    }

    private companion object {
        const val DEFAULT_KEY = "pendingSyncTournamentIds"
        const val SEPARATOR = "@"

        fun entry(id: String, accountId: String?): String =
            if (accountId.isNullOrEmpty()) id else "$id$SEPARATOR$accountId"

        fun idOf(entry: String): String = entry.substringBefore(SEPARATOR)

        fun accountOf(entry: String): String? =
            if (entry.contains(SEPARATOR)) entry.substringAfter(SEPARATOR) else null
    }
}
