/*
 * Adapts the local tournament history, the people book and the received results to the account
 * history interface. removeAll clears all three stores together. Held snapshots are stored as JSON
 * documents under a per-account key. writeHeld overwrites the snapshot, and takeHeld consumes it,
 * so it is returned at most once.
 */
package com.tellarex.core.sync

import com.tellarex.core.backend.AccountHistoryStore
import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.results.ReceivedTournamentHistoryStore
import com.tellarex.core.store.DocumentStore
import com.tellarex.core.store.TournamentHistoryStore

/**
 * [AccountHistoryStore] over the local tournament history, with held
 * snapshots per account kept in [DocumentStore].
 */
class TournamentAccountHistory(
    private val history: TournamentHistoryStore,
    private val people: OnePadelPeopleBook,
    private val received: ReceivedTournamentHistoryStore,
    private val documents: DocumentStore,
) : AccountHistoryStore<TournamentRecord> {

    /**
     * Reads the history's current value on each access.
     */
    override val records: List<TournamentRecord> get() = history.records.value

    override fun recordId(record: TournamentRecord): String = record.id

    override fun restore(records: List<TournamentRecord>): List<TournamentRecord> =
        history.restore(records)

    /**
     * Rebuilds people from whatever the history holds at the time of the call.
     */
    override fun rebuildPeople() { people.rebuild(history.records.value) }

    /** Clears history, received results and people. */
    override fun removeAll() {
        history.removeAll()
        received.removeAll()
        people.removeAll()
    }

    override fun takeHeld(accountId: String): List<TournamentRecord> {
        val key = heldKey(accountId)
        val raw = documents.read(key) ?: return emptyList()
        // The document is deleted before decoding, so a corrupt snapshot is discarded rather than
        // read again later.
        documents.delete(key)
        // An unreadable held snapshot yields no records.
        return runCatching { SwiftJson.decodeRecords(raw) }.getOrDefault(emptyList())
    }

    override fun writeHeld(accountId: String, records: List<TournamentRecord>) {
        documents.write(heldKey(accountId), SwiftJson.encodeRecords(records))
    }

    /**
     * Example: account id "a1" maps to the key "held_history.a1".
     */
    private fun heldKey(accountId: String): String = "held_history.$accountId"
}
