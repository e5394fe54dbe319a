/*
 * Flattens a tournament record into one ordered list of scored match facts: regular rounds come
 * first, in ascending round number, then playoff matches by stage from quarterfinal to final. A
 * single counter spans both passes, so playoff sequence numbers continue on from the regular ones.
 * A match missing either score is left out and uses no sequence number.
 */
package com.tellarex.core.results

import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord

object MatchFactExtractor {
    fun facts(record: TournamentRecord): List<MatchFact> {
        // With no configuration, the unit falls back to UNKNOWN, and every fact in this record
        // gets that same unit.
        val scoreUnit = record.configuration?.scoreUnit ?: ScoreUnit.UNKNOWN
        val result = mutableListOf<MatchFact>()
        // Raised only after both scores are found, so sequences have no gaps; for example, three
        // scored regular matches make the first playoff fact sequence 4.
        var ordinal = 0

        record.rounds.sortedBy { it.number }.forEach { round ->
            round.matches.forEach { match ->
                val score1 = match.scoresPair1 ?: return@forEach
                val score2 = match.scoresPair2 ?: return@forEach
                ordinal += 1
                // Round end time wins over start time; when both are null, the confidence below
                // drops to SEQUENCE_ONLY.
                val timestamp = round.endEpochMillis ?: round.startEpochMillis
                result += MatchFact(
                    id = match.id,
                    tournamentID = record.id,
                    sourceRevision = record.sourceRevision,
                    phase = MatchFactPhase.REGULAR,
                    playoffStage = null,
                    roundNumber = round.number,
                    sequence = ordinal,
                    occurredAtEpochMillis = timestamp,
                    chronologyConfidence = if (timestamp != null) {
                        MatchChronologyConfidence.ROUND_TIMESTAMP
                    } else {
                        MatchChronologyConfidence.SEQUENCE_ONLY
                    },
                    scoreUnit = scoreUnit,
                    side1 = match.pair1.map(::MatchFactParticipant),
                    side2 = match.pair2.map(::MatchFactParticipant),
                    score1 = score1,
                    score2 = score2,
                )
            }
        }

        // This list fixes the playoff order, and only these three stages are read.
        listOf(
            PlayoffRoundStage.QUARTERFINAL,
            PlayoffRoundStage.SEMIFINAL,
            PlayoffRoundStage.FINAL,
        ).forEach { stage ->
            record.playoff?.matches(stage)?.forEach { match ->
                val score1 = match.score1 ?: return@forEach
                val score2 = match.score2 ?: return@forEach
                ordinal += 1
                result += MatchFact(
                    id = match.id,
                    tournamentID = record.id,
                    sourceRevision = record.sourceRevision,
                    phase = MatchFactPhase.PLAYOFF,
                    playoffStage = stage,
                    roundNumber = null,
                    sequence = ordinal,
                    occurredAtEpochMillis = null,
                    chronologyConfidence = MatchChronologyConfidence.SEQUENCE_ONLY,
                    scoreUnit = scoreUnit,
                    side1 = match.team1.players.map(::MatchFactParticipant),
                    side2 = match.team2.players.map(::MatchFactParticipant),
                    score1 = score1,
                    score2 = score2,
                )
            }
        }

        return result
    }
}
