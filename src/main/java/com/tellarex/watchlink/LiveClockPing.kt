package com.tellarex.watchlink

import kotlinx.serialization.Serializable

/**
 * Clock ping/pong messages between watch and phone. A [Ping] carries an opaque
 * `id`; the [Pong] echoes that `id` together with the phone's wall-clock time.
 */
object LiveClockPing {
    /**
     * Separate paths let a listener tell a ping from a pong without reading the payload.
     */
    const val PING_PATH = "/onepadel/clock-ping"
    const val PONG_PATH = "/onepadel/clock-pong"

    @Serializable
    data class Ping(val id: String)

    @Serializable
    data class Pong(val id: String, val phoneWallMillis: Long)
}
