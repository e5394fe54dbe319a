package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID

/** Recorre cada partido visible en el que el titular tiene butaca. */
private fun visit(
    personID: PersonID,
    records: List<TournamentRecord>,
    onMatch: (MatchFact.Seat, Long) -> Unit,
) {
    for (record in PlayerHistoryPresentation(personID, records).records) {
        for (fact in MatchFactExtractor.facts(record)) {
            // The callback gets the record's date, so every match in one record shares it.
            val seat = fact.seat(personID) ?: continue
            onMatch(seat, record.dateEpochMillis)
        }
    }
}
