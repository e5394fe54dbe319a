/*
 * Computes person A's win, loss and tie record against person B across a list of tournament
 * records. MatchFactExtractor expands each record into match facts. Only matches that put the two
 * on opposite sides are counted, using each fact's outcome for A. Each counted meeting is sorted
 * by tournament date and then by match sequence. A total point difference is added only when all
 * meetings share one known score unit.
 */
package com.tellarex.core.results

import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID

/** Builds the head-to-head record between two people from their tournament records. */
object HeadToHeadBuilder {
    fun build(
        personA: PersonID,
        personB: PersonID,
        records: List<TournamentRecord>
    ): HeadToHeadRecord? {
        // The same person on both sides has no head-to-head, so the result is null rather than an
        // empty record.
        if (personA == personB) return null

        var wins = 0
        var losses = 0
        var ties = 0
        val meetings = mutableListOf<Triple<HeadToHeadMeeting, Long, Int>>()

        for (record in records) {
            for (fact in MatchFactExtractor.facts(record)) {
                val aOnSide1 = fact.side1.any { it.personID == personA }
                val aOnSide2 = fact.side2.any { it.personID == personA }
                val bOnSide1 = fact.side1.any { it.personID == personB }
                val bOnSide2 = fact.side2.any { it.personID == personB }
                // Skips matches where A and B are teammates, or where either of them is absent.
                if (!((aOnSide1 && bOnSide2) || (aOnSide2 && bOnSide1))) continue

                // If A appears on both sides, side 1 is treated as A's side and side 2 as B's
                // side.
                val aSide = if (aOnSide1) fact.side1 else fact.side2
                val bSide = if (aOnSide1) fact.side2 else fact.side1
                val aParticipant = aSide.firstOrNull { it.personID == personA } ?: continue

                // Facts with no outcome for A's participation are left out of both the tally and
                // the meeting list.
                val outcome = fact.outcome(aParticipant.participationID) ?: continue
                when (outcome) {
                    MatchOutcome.WIN -> wins += 1
                    MatchOutcome.LOSS -> losses += 1
                    MatchOutcome.TIE -> ties += 1
                }

                // The tournament date and match sequence ride along with each meeting only to
                // drive the sort below.
                meetings += Triple(
                    HeadToHeadMeeting(
                        id = fact.id,
                        tournamentID = fact.tournamentID,
                        occurredAtEpochMillis = fact.occurredAtEpochMillis,
                        chronologyConfidence = fact.chronologyConfidence,
                        phase = fact.phase,
                        scoreUnit = fact.scoreUnit,
                        outcomeForA = outcome,
                        scoreA = if (aOnSide1) fact.score1 else fact.score2,
                        scoreB = if (aOnSide1) fact.score2 else fact.score1,
                        partnersOfA = fact.partners(aParticipant.participationID).map { it.name },
                        partnersOfB = bSide.filter { it.personID != personB }.map { it.name },
                        partnerIDsOfA = fact.partners(aParticipant.participationID).map { it.personID },
                        partnerIDsOfB = bSide.filter { it.personID != personB }.map { it.personID }
                    ),
                    record.dateEpochMillis,
                    fact.sequence
                )
            }
        }

        // With no counted meetings there is no record, even if the two played in the same
        // tournaments.
        if (meetings.isEmpty()) return null

        // Chronological by tournament date, then by match sequence within the tournament.
        val ordered = meetings
            .sortedWith(compareBy<Triple<HeadToHeadMeeting, Long, Int>> { it.second }.thenBy { it.third })
            .map { it.first }

        // For example, units {X} give X, but mixed units {X, Y} give null. Summing would then mix
        // incomparable scores, so the difference stays null. For scores 21-15 and 18-21 in one
        // unit, the difference is 6 + (-3) = 3.
        val uniformScoreUnit = ordered.map { it.scoreUnit }.toSet().singleOrNull()
        val aggregateDifference = if (uniformScoreUnit == null || uniformScoreUnit == ScoreUnit.UNKNOWN) {
            null
        } else {
            ordered.sumOf { it.scoreA - it.scoreB }
        }

        return HeadToHeadRecord(
            personA = personA,
            personB = personB,
            wins = wins,
            losses = losses,
            ties = ties,
            meetings = ordered,
            aggregatePointDiff = aggregateDifference
        )
    }
}
