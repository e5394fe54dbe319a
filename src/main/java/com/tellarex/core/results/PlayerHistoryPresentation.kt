package com.tellarex.core.results

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID
import com.tellarex.engine.Standing

class PlayerHistoryPresentation(
    val personID: PersonID,
    records: List<TournamentRecord>,
) {
    /**
     * Declared before init so it is assigned first, since init reads this.records.
     */
    val records: List<TournamentRecord> = canonicalAttributedRecords(personID, records)

    /** The player's exact-once facts, chronological then canonically ordered. */
    val facts: List<MatchFact>

    /**
     * The inclusive [first, last] date span of the player's *attributed* results,
     * or null when there are none.
     */
    val dateRange: LongRange?

    init {
        val facts = ArrayList<Pair<Long, MatchFact>>()
        for (record in this.records) {
            for (fact in MatchFactExtractor.facts(record)) {
                // A fact naming the player on both sides is skipped. A tournament with no kept
                // facts still stays in records.
                if (containsExactlyOnce(personID, fact)) facts.add(record.dateEpochMillis to fact)
            }
        }
        // The fact id comes last so equal dates and sequences still sort the same way every time.
        this.facts = facts.sortedWith(
            compareBy<Pair<Long, MatchFact>> { it.first }
                .thenBy { it.second.tournamentID }
                .thenBy { it.second.sequence }
                .thenBy { it.second.id },
        ).map { it.second }
        // Spans attributed records, not facts. Records are sorted by date, so first and last are
        // the bounds; dates 100 and 250 give 100..250.
        this.dateRange = if (this.records.isEmpty()) {
            null
        } else {
            this.records.first().dateEpochMillis..this.records.last().dateEpochMillis
        }
    }

    private companion object {
        /**
         * Keeps the preferred record for each tournament ID, limited to tournaments the
         * player has a standing in, ordered by date then ID.
         */
        fun canonicalAttributedRecords(
            personID: PersonID,
            records: List<TournamentRecord>,
        ): List<TournamentRecord> {
            val byTournament = LinkedHashMap<String, TournamentRecord>()
            for (record in records) {
                // Replace only with a preferred record; ties keep the earlier one.
                val existing = byTournament[record.id]
                if (existing == null || preferred(record, existing)) {
                    byTournament[record.id] = record
                }
            }

            // Filtering runs after deduplication, so a tournament is dropped when only a
            // superseded record listed the player.
            return byTournament.values
                .filter { record -> record.standings.any { it.player.personID == personID } }
                .sortedWith(
                    compareBy<TournamentRecord> { it.dateEpochMillis }.thenBy { it.id },
                )
        }

        /**
         * Deterministic same-tournament precedence: source revision, then update time,
         * then event date, then the encoded record.
         */
        fun preferred(lhs: TournamentRecord, rhs: TournamentRecord): Boolean {
            // Source revision outranks capture time.
            if (lhs.sourceRevision != rhs.sourceRevision) return lhs.sourceRevision > rhs.sourceRevision
            if (lhs.updatedAtEpochMillis != rhs.updatedAtEpochMillis) {
                return lhs.updatedAtEpochMillis > rhs.updatedAtEpochMillis
            }
            if (lhs.dateEpochMillis != rhs.dateEpochMillis) {
                return lhs.dateEpochMillis > rhs.dateEpochMillis
            }
            // Final tiebreak compares the encoded text, so the winner does not depend on input
            // order; identical encodings return false, keeping the earlier record.
            return SwiftJson.encodeRecord(lhs) > SwiftJson.encodeRecord(rhs)
        }

        /**
         * An identity must be on exactly ONE side; one found on both sides
         * contributes nothing.
         */
        fun containsExactlyOnce(personID: PersonID, fact: MatchFact): Boolean {
            val inSide1 = fact.side1.any { it.personID == personID }
            val inSide2 = fact.side2.any { it.personID == personID }
            return inSide1 != inSide2
        }
    }
}
