package com.tellarex.core.live

import com.tellarex.core.backend.SocialDates
import com.tellarex.watchlink.LiveTimer
import java.time.Duration
import java.time.Instant
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.serialization.Serializable

/**
 * The spectator-facing live snapshot of a tournament occurrence: its phase, the current round, optional standings
 * and an optional [LiveTimer] countdown.
 */
@Serializable
data class LiveSnapshot(
    val schema: Int = CURRENT_SCHEMA,
    val occurrenceId: String,
    /** Version of this snapshot within its occurrence. */
    val version: Int,
    val phase: LivePhase,
    /** Timestamp string, parsed by [SocialDates]. */
    val updatedAt: String,
    val serverUpdatedAt: String? = null,
    val tournament: LiveTournamentInfo? = null,
    val round: LiveRound? = null,
    val standings: List<LiveStandingEntry>? = null,
    val publishedTournamentId: String? = null,
    val timer: LiveTimer? = null,
) {
    /**
     * Getters without backing fields re-parse on each access and are not serialized.
     */
    val updatedAtInstant: Instant? get() = SocialDates.parse(updatedAt)
    val serverUpdatedAtInstant: Instant? get() = SocialDates.parse(serverUpdatedAt)

    /**
     * Remaining whole seconds of the current round at [now]: counted down to the round's end (clamped at 0) while
     * active, the frozen remainder while paused, the full duration while ready. Null without a round, without an
     * end time while active, or in any other phase.
     */
    fun remainingSeconds(now: Instant): Int? {
        val round = round ?: return null
        return when (phase) {
            LivePhase.ROUND_ACTIVE -> {
                val ends = round.endsAtInstant ?: return null
                val ms = Duration.between(now, ends).toMillis().toDouble()
                // Rounds to the nearest second rather than truncating, so 89,600 ms left shows 90
                // and 1,499 ms shows 1; once the end time has passed the difference goes negative
                // and the clamp holds it at 0.
                max(0L, (ms / 1000.0).roundToLong()).toInt()
            }
            LivePhase.ROUND_PAUSED -> round.pausedRemainingSeconds
            LivePhase.ROUND_READY -> round.durationSeconds
            else -> null
        }
    }

    /** True when the phase allows scores and any court of the current round carries a score. */
    val hasCapturedScores: Boolean
        get() {
            if (!phase.allowsScores) return false
            // The "== true" turns a missing round or a null court list into false.
            return round?.courts?.any { it.score1 != null || it.score2 != null } == true
        }

    companion object {
        const val CURRENT_SCHEMA = 1
    }
}
