package com.tellarex.watchlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Schedule of a round clock. Times are absolute server times: `effectiveAtMs`
 * is when the change applies, and `endsAtMs` is when a running clock ends.
 * Before `effectiveAtMs` the previous state (`prev`) is shown. `alarmAtMs`
 * gives the instant to ring the alarm (paused: null). To know what to show,
 * compute it for the current server time: `viewAt(serverMs)`.
 */
@Serializable
data class LiveTimer(
    @SerialName("round_index") val roundIndex: Int,
    val revision: Long,
    val state: State,
    @SerialName("effective_at_ms") val effectiveAtMs: Long,
    @SerialName("ends_at_ms") val endsAtMs: Long? = null,
    @SerialName("remaining_ms") val remainingMs: Long? = null,
    @SerialName("duration_ms") val durationMs: Long,
    val prev: Previous? = null,
) {
    @Serializable
    enum class State {
        @SerialName("running") RUNNING,
        @SerialName("paused") PAUSED,
        @SerialName("ended") ENDED,
    }

    @Serializable
    data class Previous(
        val state: State,
        @SerialName("ends_at_ms") val endsAtMs: Long? = null,
        @SerialName("remaining_ms") val remainingMs: Long? = null,
    )

    /** What to show at serverMs: piecewise — before effectiveAtMs show prev; from there, next. */
    fun viewAt(serverMs: Long): View =
        if (serverMs < effectiveAtMs) {
            val p = prev
            /**
             * With no previous state, the wait until the change is shown as a countdown. With
             * effectiveAtMs 13_000 at serverMs 10_000, startsInMs is 3_000.
             */
            if (p == null) View.Starting(startsInMs = effectiveAtMs - serverMs)
            else view(p.state, p.endsAtMs, p.remainingMs, serverMs)
        } else {
            // The new state applies from effectiveAtMs inclusive.
            view(state, endsAtMs, remainingMs, serverMs)
        }

    /** Absolute instant to ring the alarm (paused: null). */
    val alarmAtMs: Long? get() = if (state == State.PAUSED) null else endsAtMs

    /** True while the change has not taken effect yet at serverMs. */
    fun isPending(serverMs: Long): Boolean = serverMs < effectiveAtMs

    private fun view(state: State, endsAtMs: Long?, remainingMs: Long?, serverMs: Long): View =
        when (state) {
            // A running clock with no endsAtMs, or one whose end has been reached (serverMs >=
            // endsAtMs), shows Ended, so Running always has remainingMs > 0. With endsAtMs 10_000
            // at serverMs 7_500, this gives Running(10_000, 2_500).
            State.RUNNING -> endsAtMs?.let {
                if (serverMs >= it) View.Ended else View.Running(it, it - serverMs)
            } ?: View.Ended
            // A paused state without remainingMs shows zero remaining.
            State.PAUSED -> View.Paused(remainingMs ?: 0)
            State.ENDED -> View.Ended
        }

    sealed interface View {
        data class Running(val endsAtMs: Long, val remainingMs: Long) : View
        data class Paused(val remainingMs: Long) : View
        data class Starting(val startsInMs: Long) : View
        data object Ended : View
    }

    companion object {
        /** Delay between pressing and the change taking effect. */
        const val CHANGE_DELAY_MS = 3_000L

        /** Lock on the watch after a watch action: no pause/reset for this long. */
        const val LOCK_MS = 5_000L
    }
}
