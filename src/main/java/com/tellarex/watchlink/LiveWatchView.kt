package com.tellarex.watchlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable live-session view rendered by the watch.
 */
@Serializable
data class LiveWatchView(
    /** Server wall clock (ms). */
    @SerialName("server_now_ms") val serverNowMs: Long,
    val version: Long,
    val phase: String,
    @SerialName("round_number") val roundNumber: Int? = null,
    @SerialName("round_count") val roundCount: Int? = null,
    val timer: LiveTimer? = null,
    @SerialName("fallback_ends_at") val fallbackEndsAt: String? = null,
    @SerialName("fallback_paused_remaining_ms") val fallbackPausedRemainingMs: Long? = null,
    @SerialName("round_duration_ms") val roundDurationMs: Long? = null,
    val me: Me? = null,
) {
    @Serializable
    data class Me(
        val court: Int? = null,
        val partner: String? = null,
        val rivals: List<String> = emptyList(),
        @SerialName("score_mine") val scoreMine: Int? = null,
        @SerialName("score_theirs") val scoreTheirs: Int? = null,
        @SerialName("result_state") val resultState: String? = null,
        val resting: Boolean = false,
    ) {
        /**
         * A null or any other result state counts as unsaved; only "saved" and "official" qualify.
         */
        val isSaved: Boolean get() = resultState == "saved" || resultState == "official"
    }

    /**
     * Recommended poll interval (ms) for the watch: 2 s while the timer is
     * pending, running or paused, 5 s otherwise.
     *
     * Returns `null` when the phase is `finished` or `published`.
     */
    fun pollIntervalMs(serverMs: Long): Long? {
        // Terminal phases return null before the timer is read, so polling stops even if a timer
        // is still present.
        if (phase == "finished" || phase == "published") return null
        val t = timer
        // A null timer counts as idle, so the interval falls back to 5 s.
        val running =
            t != null && (
                t.isPending(serverMs) ||
                    t.viewAt(serverMs) is LiveTimer.View.Running ||
                    t.viewAt(serverMs) is LiveTimer.View.Paused
            )
        // For example, a paused timer gives 2 000.
        return if (running) 2_000L else 5_000L
    }
}
