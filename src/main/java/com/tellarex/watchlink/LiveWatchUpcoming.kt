/*
 * Serializable payload pairing a protocol version, default 1, with a list of follows, default
 * empty.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

@Serializable
data class LiveWatchUpcoming(
    val protocolVersion: Int = 1,
    val follows: List<LiveWatchFollow> = emptyList(),
) {
    companion object {
        const val LIMIT = 5
        const val DAYS_AHEAD = 7L
    }
}
