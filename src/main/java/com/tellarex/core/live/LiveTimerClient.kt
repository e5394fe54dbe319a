package com.tellarex.core.live

import com.tellarex.watchlink.LiveTimer

/**
 * Client for the occurrence live timer.
 */
interface LiveTimerClient {
    /**
     * The server's clock as a unix-ms epoch.
     */
    suspend fun serverNow(): Long

    /**
     * The signed-in person's id, or null when there is none.
     */
    suspend fun myPersonId(): String?

    /**
     * Applies [request] to the occurrence's live timer and returns the resulting state.
     */
    suspend fun change(request: LiveTimerChange): LiveTimer

    /**
     * Mints a per-occurrence live-watch token for [occurrenceId]. Returns null by default.
     */
    suspend fun liveWatchToken(occurrenceId: String): String? = null
}
