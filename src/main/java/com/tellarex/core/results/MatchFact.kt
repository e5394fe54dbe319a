package com.tellarex.core.results

import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.ScoreUnit
import com.tellarex.engine.PersonID

/** Una partida canonizada, con su orden y sus dos lados. */
data class MatchFact(
    val id: String,
    val tournamentID: String,
    val sourceRevision: Int,
    val phase: MatchFactPhase,
    val playoffStage: PlayoffRoundStage?,
    val roundNumber: Int?,
    val sequence: Int,
    val occurredAtEpochMillis: Long?,
    val chronologyConfidence: MatchChronologyConfidence,
    val scoreUnit: com.tellarex.core.model.ScoreUnit,
    val side1: List<MatchFactParticipant>,
    val side2: List<MatchFactParticipant>,
    val score1: Int,
    val score2: Int,
) {
    data class Seat(
        val me: MatchFactParticipant,
        val mySide: List<MatchFactParticipant>,
        val otherSide: List<MatchFactParticipant>,
        val outcome: MatchOutcome,
        val scoreMine: Int,
        val scoreTheirs: Int,
    )

    /** El outcome desde el asiento de un participante. Null si no está en
     *  la partida o aparece en los dos lados. */
    fun outcome(participationID: String): MatchOutcome? {
        val inSide1 = side1.any { it.participationID == participationID }
        val inSide2 = side2.any { it.participationID == participationID }
        /**
         * Equal flags mean the ID is absent or on both sides. Either way there is no single seat,
         * so null.
         */
        if (inSide1 == inSide2) return null
        return when {
            // A tie is checked first, so equal scores give TIE from either side.
            score1 == score2 -> MatchOutcome.TIE
            inSide1 && score1 > score2 -> MatchOutcome.WIN
            // After the check above, !inSide1 means the ID is on side2.
            !inSide1 && score2 > score1 -> MatchOutcome.WIN
            else -> MatchOutcome.LOSS
        }
    }

    /** Compañeros visibles del asiento. */
    fun partners(participationID: String): List<MatchFactParticipant> {
        if (side1.any { it.participationID == participationID }) {
            return side1.filter { it.participationID != participationID }
        }
        // Side1 is checked first, so an ID on both sides gets side1's partners here, while outcome
        // returns null.
        if (side2.any { it.participationID == participationID }) {
            return side2.filter { it.participationID != participationID }
        }
        return emptyList()
    }

    /**
     * El asiento de la persona: su participante, su lado, el lado contrario,
     * el [outcome] y los scores ya desde su lado. Null si no está, si aparece
     * en los dos lados o si no hay outcome.
     */
    internal fun seat(person: PersonID): Seat? {
        val inSide1 = side1.any { it.personID == person }
        val inSide2 = side2.any { it.personID == person }
        if (inSide1 == inSide2) return null
        val mySide = if (inSide1) side1 else side2
        // first cannot throw, because the side was chosen by the same predicate.
        val me = mySide.first { it.personID == person }
        // This matches by participationID, not personID. If that ID also appears on the other
        // side, outcome is null and so is the seat.
        val outcome = outcome(me.participationID) ?: return null
        // Scores are flipped for side2. With score1=6, score2=3 and the person on side2,
        // scoreMine=3, scoreTheirs=6 and the outcome is LOSS.
        return Seat(
            me = me,
            mySide = mySide,
            otherSide = if (inSide1) side2 else side1,
            outcome = outcome,
            scoreMine = if (inSide1) score1 else score2,
            scoreTheirs = if (inSide1) score2 else score1,
        )
    }
}
