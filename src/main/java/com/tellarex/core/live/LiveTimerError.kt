package com.tellarex.core.live

/**
 * The live timer's typed errors. [key] is the error code, which also serves as the
 * localized-message lookup key. An unknown code decodes to null so the caller can fall back
 * to its generic message.
 */
sealed class LiveTimerError(val key: String, cause: Throwable? = null) : Exception(key, cause) {

    /** The timer is locked. */
    data object Locked : LiveTimerError("live_timer_locked")

    /** An action is pending. */
    data object Pending : LiveTimerError("live_timer_pending")

    /** The action doesn't fit the timer state. */
    data object BadState : LiveTimerError("live_timer_bad_state")

    /** The round is not valid. */
    data object BadRound : LiveTimerError("live_timer_bad_round")

    /** Bad arguments. */
    data object BadArgs : LiveTimerError("live_timer_bad_args")

    /** Transport failure. */
    class Network(cause: Throwable) : LiveTimerError("network", cause)

    companion object {
        /** Decode an error code. Unknown → null so the caller renders its generic message. */
        fun of(key: String?): LiveTimerError? = when (key?.trim()) {
            // Only these five codes decode. "network" falls through to null, so a Network error
            // never comes back from a code. The key is trimmed first, so surrounding whitespace
            // still matches, and a null key gives null.
            Locked.key -> Locked
            Pending.key -> Pending
            BadState.key -> BadState
            BadRound.key -> BadRound
            BadArgs.key -> BadArgs
            else -> null
        }
    }
}
