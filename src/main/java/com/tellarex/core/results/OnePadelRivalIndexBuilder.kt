/*
 * Counts, for each other person, the holder's visible matches against them and turns each count
 * into a OnePadelRival. Records pass through PlayerHistoryPresentation and each match through
 * MatchFactExtractor. A match counts only where the holder has a seat. Every opponent with a
 * personID other than the holder's gets the outcome, date, their own name and the holder's
 * partners added to their Tally.
 */
package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID

/** Rivales del titular, ordenados de más a menos cruces, luego por nombre e identificador. */
object OnePadelRivalIndexBuilder {
    fun build(
        personID: PersonID,
        records: List<TournamentRecord>,
    ): List<OnePadelRival> {
        val tallies = mutableMapOf<PersonID, Tally>()
        for (record in PlayerHistoryPresentation(personID, records).records) {
            for (fact in MatchFactExtractor.facts(record)) {
                val seat = fact.seat(personID) ?: continue
                val date = record.dateEpochMillis
                // Partners are the holder's own side minus the holder, matched by participationID,
                // with unnamed players dropped.
                val partners = seat.mySide
                    .filter { it.participationID != seat.me.participationID }
                    .filter { it.name.isNotEmpty() }
                    .map { it.name }
                for (rival in seat.otherSide) {
                    // Opponents without a personID are skipped, and so is the holder if they
                    // appear on the other side.
                    val id = rival.personID ?: continue
                    if (id == personID) continue
                    tallies.getOrPut(id) { Tally() }.add(
                        seat.outcome,
                        date,
                        rival.name,
                        partners,
                    )
                }
            }
        }
        return tallies.map { (id, tally) ->
            OnePadelRival(
                personID = id,
                displayName = tally.name?.second.orEmpty(),
                meetings = tally.matches,
                wins = tally.wins,
                losses = tally.losses,
                ties = tally.ties,
                lastMetEpochMillis = tally.last,
                partnersSeen = tally.partnersSeen.sorted(),
            )
        }.sortedWith(
            compareByDescending<OnePadelRival> { it.meetings }
                .thenBy { it.displayName }
                .thenBy { it.personID.rawValue },
        )
    }
}
