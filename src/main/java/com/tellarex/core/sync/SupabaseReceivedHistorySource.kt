/*
 * Fetches tournament result history and guest claims through the sync client and turns them into
 * history entries on the default dispatcher. fetchResults imports each row on its own, so a row
 * that throws adds its tournament id to the failures instead of aborting the batch.
 * fetchGuestClaims reads the viewer once and uses it for every claim.
 */
package com.tellarex.core.sync

import com.tellarex.core.backend.GuestResultRecord
import com.tellarex.core.backend.RemoteTournamentResultAdapter
import com.tellarex.core.backend.SupabaseSyncClient
import com.tellarex.core.results.ReceivedHistorySource
import com.tellarex.core.results.ReceivedResults
import com.tellarex.core.results.ReceivedTournamentHistoryEntry
import com.tellarex.engine.PersonID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ReceivedHistorySource] backed by [SupabaseSyncClient]: imports the fetched
 * result history, collecting the ids of tournaments that fail to import, and
 * maps fetched guest claims to entries for the current viewer.
 */
class SupabaseReceivedHistorySource(
    private val sync: SupabaseSyncClient,
    private val viewer: () -> PersonID?,
) : ReceivedHistorySource {

    override suspend fun fetchResults(): ReceivedResults {
        val history = sync.fetchResultHistory()
        // The network fetch runs in the caller's context, and only the conversion moves to the
        // default dispatcher.
        return withContext(Dispatchers.Default) {
            val records = mutableListOf<ReceivedTournamentHistoryEntry>()
            val failures = mutableListOf<String>()
            for (row in history) {
                try {
                    records += RemoteTournamentResultAdapter.importedRecord(row)
                } catch (error: Exception) {
                    // Example: with three rows where the second throws, the result holds two
                    // records and one failure id.
                    failures += row.tournament.id
                }
            }
            ReceivedResults(records, failures)
        }
    }

    override suspend fun fetchGuestClaims(): List<ReceivedTournamentHistoryEntry> {
        val rows = sync.fetchGuestClaims()
        // The viewer is read once, before the dispatcher switch, so every row is mapped with the
        // same value, which may be null.
        val viewer = viewer()
        return withContext(Dispatchers.Default) {
            rows.map { GuestResultRecord.entry(it, viewer) }
        }
    }
}
