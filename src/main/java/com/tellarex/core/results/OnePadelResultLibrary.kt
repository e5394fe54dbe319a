/*
 * Merges local tournament records with received history entries into one list that holds a single
 * entry per record id, and looks entries up by id or by occurrence. compose passes local records
 * first and received ones second through preferred, so each id resolves to one winner. It returns
 * the winners ordered by newestFirst on the record.
 */
package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord

object OnePadelResultLibrary {
    fun compose(
        local: List<TournamentRecord>,
        received: List<ReceivedTournamentHistoryEntry>,
    ): List<OnePadelResultEntry> {
        val entries = mutableMapOf<String, OnePadelResultEntry>()
        for (record in local) {
            val candidate = OnePadelResultEntry(record, OnePadelResultProvenance.LOCAL)
            entries[record.id] = preferred(candidate, entries[record.id])
        }
        for (entry in received) {
            val candidate = OnePadelResultEntry(
                record = entry.record,
                provenance = OnePadelResultProvenance.RECEIVED,
                unavailableMetadata = entry.unavailableMetadata,
                guestClaim = entry.guestClaim,
            )
            entries[entry.record.id] = preferred(candidate, entries[entry.record.id])
        }
        return entries.values.sortedWith(newestFirst { it.record })
    }

    fun entry(id: String, entries: List<OnePadelResultEntry>): OnePadelResultEntry? =
        entries.firstOrNull { it.record.id.equals(id, ignoreCase = true) }

    fun entryForOccurrence(
        occurrenceID: String,
        entries: List<OnePadelResultEntry>,
    ): OnePadelResultEntry? =
        entries.firstOrNull { it.record.occurrenceID?.equals(occurrenceID, ignoreCase = true) == true }

    private fun preferred(
        candidate: OnePadelResultEntry,
        existing: OnePadelResultEntry?,
    ): OnePadelResultEntry {
        if (existing == null) {
            return candidate
        }
        // A higher sourceRevision wins outright: revision 3 replaces revision 2 even if revision 2
        // has a later update time.
        if (candidate.record.sourceRevision != existing.record.sourceRevision) {
            return if (candidate.record.sourceRevision > existing.record.sourceRevision) {
                candidate
            } else {
                existing
            }
        }
        // The later updatedAtEpochMillis decides only when the revisions are equal.
        if (candidate.record.updatedAtEpochMillis != existing.record.updatedAtEpochMillis) {
            return if (candidate.record.updatedAtEpochMillis > existing.record.updatedAtEpochMillis) {
                candidate
            } else {
                existing
            }
        }
        // On a full tie an existing LOCAL entry stays, so local data beats an equal received copy.
        // Otherwise the candidate replaces the existing entry, so among tied received duplicates
        // the last one wins.
        return if (existing.provenance == OnePadelResultProvenance.LOCAL) {
            existing
        } else {
            candidate
        }
    }
}
