/*
 * Describes one change to the timer of one round, which is named by an occurrence id and a round
 * index, together with the action to perform. The companion factories build each action and set at
 * most one of the three millisecond amounts.
 */
package com.tellarex.core.live

/** A change to apply to a round timer. */
public data class LiveTimerChange(
    val occurrenceId: String,
    val roundIndex: Int,
    val action: LiveTimerAction,
    val durationMs: Long? = null,
    val deltaMs: Long? = null,
    val remainingMs: Long? = null,
) {
    /**
     * Each factory fills only the amount its action uses. For example, add("occ", 2, 30000) gives
     * action ADD with deltaMs 30000, while durationMs and remainingMs stay null.
     */
    public companion object {
        public fun start(
            occurrenceId: String,
            roundIndex: Int,
            durationMs: Long,
        ): LiveTimerChange = LiveTimerChange(occurrenceId, roundIndex, LiveTimerAction.START, durationMs = durationMs)

        /**
         * Pause, resume and end carry no amount, so all three millisecond fields stay null.
         */
        public fun pause(
            occurrenceId: String,
            roundIndex: Int,
        ): LiveTimerChange = LiveTimerChange(occurrenceId, roundIndex, LiveTimerAction.PAUSE)

        public fun resume(
            occurrenceId: String,
            roundIndex: Int,
        ): LiveTimerChange = LiveTimerChange(occurrenceId, roundIndex, LiveTimerAction.RESUME)

        public fun add(
            occurrenceId: String,
            roundIndex: Int,
            deltaMs: Long,
        ): LiveTimerChange = LiveTimerChange(occurrenceId, roundIndex, LiveTimerAction.ADD, deltaMs = deltaMs)

        /**
         * The set factory gives an absolute remaining time in remainingMs, whereas add gives a
         * relative change in deltaMs.
         */
        public fun set(
            occurrenceId: String,
            roundIndex: Int,
            remainingMs: Long,
        ): LiveTimerChange = LiveTimerChange(occurrenceId, roundIndex, LiveTimerAction.SET, remainingMs = remainingMs)

        public fun end(
            occurrenceId: String,
            roundIndex: Int,
        ): LiveTimerChange = LiveTimerChange(occurrenceId, roundIndex, LiveTimerAction.END)
    }
}
