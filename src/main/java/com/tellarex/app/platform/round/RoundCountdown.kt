package com.tellarex.app.platform.round

import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase

/**
 * The time left in the round, extracted from [OrganizerState].
 *
 *  - running: [endEpochMillis] is set, [secondsRemaining] is zero;
 *  - paused: [endEpochMillis] is null, [secondsRemaining] is the
 *    rest of the round;
 *  - otherwise: null — there is no round time to read.
 */
data class RoundCountdown(
    val roundNumber: Int,
    val totalRounds: Int,
    val endEpochMillis: Long?,
    val secondsRemaining: Int,
) {
    companion object {
        fun of(state: OrganizerState): RoundCountdown? =
            when (state.phase) {
                TournamentPhase.ROUND_ACTIVE ->
                    state.roundExpectedEndEpochMillis?.let {
                        RoundCountdown(
                            state.currentRoundNumber,
                            state.totalRounds,
                            it,
                            0,
                        )
                    }
                // A paused round has no end instant; the rest of the round is read as it stands.
                TournamentPhase.ROUND_PAUSED ->
                    RoundCountdown(
                        state.currentRoundNumber,
                        state.totalRounds,
                        null,
                        state.timeRemaining,
                    )
                else -> null
            }
    }
}
