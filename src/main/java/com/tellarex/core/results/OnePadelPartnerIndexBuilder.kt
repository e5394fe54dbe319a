/*
 * Builds one person's partner list: each match they played is read through MatchFactExtractor,
 * each same-side teammate with a person ID updates a Tally with the outcome and record date, and
 * the tallies become OnePadelPartner rows.
 */
package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID

/**
 * Derives a deterministic partner index from a physical player's personal history.
 *
 * The builder revalidates the history through [PlayerHistoryPresentation] before reading roster
 * identities.
 */
object OnePadelPartnerIndexBuilder {

    fun build(
        personID: PersonID,
        records: List<TournamentRecord>,
    ): List<OnePadelPartner> {
        // Keyed by partner ID, so a repeat partner accumulates across all records.
        val tallies = mutableMapOf<PersonID, Tally>()
        val subjectHistory = PlayerHistoryPresentation(personID, records)

        subjectHistory.records.forEach { record ->
            MatchFactExtractor.facts(record).forEach { match ->
                val seat = match.seat(personID) ?: return@forEach
                /**
                 * Removes the subject's own seat by participation ID; the remaining same-side
                 * entries are partners.
                 */
                val teamRecords = seat.mySide.filter {
                    it.participationID != seat.me.participationID
                }
                teamRecords.forEach { entry ->
                    val partnerID = entry.personID ?: return@forEach
                    // Skips the subject if they appear under another participation on the same
                    // side.
                    if (partnerID == personID) return@forEach
                    val tally = tallies.getOrPut(partnerID) { Tally() }
                    tally.add(
                        outcome = seat.outcome,
                        date = record.dateEpochMillis,
                        otherName = entry.name,
                        partners = emptyList(),
                    )
                }
            }
        }

        // Ordered by most matches, then name, then raw ID, so equal counts and names still sort
        // deterministically.
        return tallies
            .map { (partnerID, tally) ->
                OnePadelPartner(
                    personID = partnerID,
                    displayName = tally.name?.second.orEmpty(),
                    matches = tally.matches,
                    wins = tally.wins,
                    losses = tally.losses,
                    ties = tally.ties,
                    lastPlayedEpochMillis = tally.last,
                )
            }
            .sortedWith(
                compareByDescending<OnePadelPartner> { it.matches }
                    .thenBy { it.displayName }
                    .thenBy { it.personID.rawValue },
            )
    }
}
