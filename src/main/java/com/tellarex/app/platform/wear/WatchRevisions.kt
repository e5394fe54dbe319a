/*
 * Keeps a per-tournament revision counter in the key-value store and stamps snapshots with it,
 * raising the counter only when the snapshot's content key differs from the last one this instance
 * saw.
 */
package com.tellarex.app.platform.wear

import com.tellarex.core.backend.KeyValueStore
import com.tellarex.watchlink.WatchSnapshot

class WatchRevisions(private val store: KeyValueStore) {
    /**
     * Held only in memory, so the first stamp by a new instance always raises the counter.
     */
    private var lastContent: WatchSnapshot? = null

    fun current(tournamentID: String): Int = store.getInt(key(tournamentID))
    fun stamp(content: WatchSnapshot): WatchSnapshot {
        // The revision only advances when the content (ignoring the running countdown) changes.
        val contentKey = WatchSnapshots.contentKey(content)
        if (contentKey != lastContent) {
            store.putInt(key(content.tournamentID), current(content.tournamentID) + 1)
            lastContent = contentKey
        }
        // The revision is read back from the store after any increment.
        return content.copy(revision = current(content.tournamentID))
    }

    /**
     * Uppercasing makes tournament IDs that differ only in case share one counter.
     */
    private fun key(tournamentID: String) = KEY_PREFIX + tournamentID.uppercase()

    companion object {
        const val KEY_PREFIX = "watch.snapshot.revision."
    }
}
