package com.tellarex.watchlink

/**
 * Result of decoding an inbound item: the value, a payload from another
 * protocol version, or an unreadable payload.
 */
sealed interface WatchDecoded<out T> {
    /**
     * Carries a successfully decoded value.
     */
    data class Ok<T>(val value: T) : WatchDecoded<T>

    /** A payload written with a different schema version by the other app. */
    data class OtherVersion(
        val remoteVersion: Int,
        val commandID: String?,
    ) : WatchDecoded<Nothing>

    /**
     * A data object has a single instance, so equality checks and when branches need no instance
     * state.
     */
    data object Malformed : WatchDecoded<Nothing>
}
