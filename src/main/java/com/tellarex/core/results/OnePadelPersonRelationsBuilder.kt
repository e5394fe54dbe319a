/*
 * Builds the relation between a viewing person and another person from tournament records: their
 * record as opponents and their record as teammates. build settles a status first and computes
 * both relations only when the viewer is linked and is someone else. The AGAINST record reshapes
 * the head-to-head builder's meetings into relation matches. The TOGETHER record walks each
 * record's extracted facts itself, tallies outcomes, sorts the shared matches by record date then
 * fact sequence, and sums the point difference through aggregatePointDiff.
 */
package com.tellarex.core.results

import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID

object OnePadelPersonRelationsBuilder {

    fun build(
        viewer: PersonID?,
        person: PersonID,
        records: List<TournamentRecord>,
    ): OnePadelPersonRelations =
        when {
            // A null viewer is handled first, so the relation builders below always receive
            // non-null IDs.
            viewer == null -> OnePadelPersonRelations(OnePadelPersonRelations.Status.VIEWER_UNLINKED, null, null)
            // A person compared with themselves gets no relation records at all.
            viewer == person -> OnePadelPersonRelations(OnePadelPersonRelations.Status.SAME_PERSON, null, null)
            else -> OnePadelPersonRelations(
                status = OnePadelPersonRelations.Status.AVAILABLE,
                against = against(viewer, person, records),
                together = together(viewer, person, records),
            )
        }

    /**
     * TOGETHER leads only when it is strictly larger; a tie such as against = 3, together = 3
     * gives AGAINST then TOGETHER.
     */
    fun order(against: Int, together: Int): List<OnePadelRelationKind> =
        if (together > against) {
            listOf(OnePadelRelationKind.TOGETHER, OnePadelRelationKind.AGAINST)
        } else {
            listOf(OnePadelRelationKind.AGAINST, OnePadelRelationKind.TOGETHER)
        }

    // ---- AGAINST — built on the head-to-head engine -------

    fun against(
        viewer: PersonID,
        person: PersonID,
        records: List<TournamentRecord>,
    ): OnePadelRelationRecord? {
        // When the head-to-head builder returns null there is no AGAINST record, and that null is
        // passed on unchanged.
        val core = HeadToHeadBuilder.build(viewer, person, records) ?: return null
        return OnePadelRelationRecord(
            kind = OnePadelRelationKind.AGAINST,
            wins = core.wins,
            ties = core.ties,
            losses = core.losses,
            aggregatePointDiff = core.aggregatePointDiff,
            matches = core.meetings.map { m ->
                // Skip partners with an empty name so no blank partner row is rendered.
                val partnersA = m.partnersOfA.zip(m.partnerIDsOfA).filter { (name, _) ->
                    name.isNotEmpty()
                }
                // zip pairs names with IDs by position and stops at the shorter list; filtering
                // the pairs, not each list, keeps every kept name aligned with its ID.
                val partnersB = m.partnersOfB.zip(m.partnerIDsOfB).filter { (name, _) ->
                    name.isNotEmpty()
                }
                // The A fields become the "mine" side and the B fields the other side, because the
                // viewer was passed first to the head-to-head builder.
                OnePadelRelationMatch(
                    id = m.id,
                    tournamentID = m.tournamentID,
                    occurredAtEpochMillis = m.occurredAtEpochMillis,
                    phase = m.phase,
                    scoreUnit = m.scoreUnit,
                    outcome = m.outcomeForA,
                    scoreMine = m.scoreA,
                    scoreTheirs = m.scoreB,
                    otherPartners = partnersA.map { it.first },
                    otherOpponents = partnersB.map { it.first },
                    otherPartnerIDs = partnersA.map { it.second },
                    otherOpponentIDs = partnersB.map { it.second },
                )
            },
        )
    }

    // ---- TOGETHER — same team, point diff, outcome from the team's perspective --------------

    fun together(
        viewer: PersonID,
        person: PersonID,
        records: List<TournamentRecord>,
    ): OnePadelRelationRecord? {
        // Repeats build's check because this method can be called directly.
        if (viewer == person) return null

        // Each match is stored with its record date and fact sequence so the list can be sorted
        // once collection ends.
        val meetings = mutableListOf<Triple<OnePadelRelationMatch, Long?, Int?>>()
        var wins = 0
        var ties = 0
        var losses = 0

        for (record in records) {
            for (fact in MatchFactExtractor.facts(record)) {
                // Facts where the viewer holds no seat are skipped.
                val seat = fact.seat(viewer) ?: continue
                if (seat.mySide.isEmpty()) continue
                // Same team: the person is on the viewer's side and not also on the other side.
                val onSameTeam = seat.mySide.any { it.personID == person }
                val personOnOtherSide = seat.otherSide.any { it.personID == person }
                // A person listed on both sides is not counted as a teammate.
                if (!onSameTeam || personOnOtherSide) continue

                // Every counted match adds to the tally, whether or not its players have names.
                when (seat.outcome) {
                    MatchOutcome.WIN -> wins++
                    MatchOutcome.TIE -> ties++
                    MatchOutcome.LOSS -> losses++
                }

                // Teammates = the team (mySide) excluding the viewer and the pivot; drop empty names.
                val coPlayers = seat.mySide.filter {
                    it.personID != viewer && it.personID != person && it.name.isNotEmpty()
                }
                val oppositions = seat.otherSide.filter { it.name.isNotEmpty() }

                meetings.add(
                    Triple(
                        OnePadelRelationMatch(
                            id = fact.id,
                            tournamentID = fact.tournamentID,
                            occurredAtEpochMillis = fact.occurredAtEpochMillis,
                            phase = fact.phase,
                            scoreUnit = fact.scoreUnit,
                            outcome = seat.outcome,
                            scoreMine = seat.scoreMine,
                            scoreTheirs = seat.scoreTheirs,
                            otherPartners = coPlayers.map { it.name },   // partner field = TEAMMATES together
                            otherOpponents = oppositions.map { it.name }, // opposition field = OPPOSITION
                            otherPartnerIDs = coPlayers.map { it.personID },
                            otherOpponentIDs = oppositions.map { it.personID },
                        ),
                        record.dateEpochMillis,
                        fact.sequence,
                    )
                )
            }
        }

        // With no shared matches the result is null, not a 0-0-0 record.
        if (meetings.isEmpty()) return null

        // Kotlin's compareBy puts null keys first, and the stable sort keeps extraction order for
        // equal keys; facts dated 200 with sequences 2 and 1 come out as 1, 2, after an undated
        // record.
        val ordered = meetings.sortedWith(compareBy<Triple<OnePadelRelationMatch, Long?, Int?>> { it.second }
            .thenBy { it.third }).map { it.first }

        return OnePadelRelationRecord(
            kind = OnePadelRelationKind.TOGETHER,
            wins = wins,
            ties = ties,
            losses = losses,
            aggregatePointDiff = aggregatePointDiff(ordered),
            matches = ordered,
        )
    }

    /** Sum of (mine − theirs) only when all matches share one known score unit. */
    fun aggregatePointDiff(matches: List<OnePadelRelationMatch>): Int? {
        // A list with mixed units gives a set of size 2 or more, and an empty list gives size 0;
        // both return null.
        val units = matches.map { it.scoreUnit }.toSet()
        return if (units.size == 1 && units.first() != ScoreUnit.UNKNOWN) {
            // With one known unit, scores 6–4 and 3–6 sum to 2 + (−3) = −1.
            matches.sumOf { it.scoreMine - it.scoreTheirs }
        } else {
            null
        }
    }
}
