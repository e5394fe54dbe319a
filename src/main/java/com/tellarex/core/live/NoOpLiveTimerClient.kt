/*
 * Implements LiveTimerClient without a backend: serverNow and change both throw
 * AuthServiceError.NotConfigured, while myPersonId returns null.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.watchlink.LiveTimer

/** Inert client (no backend).
 *  `liveWatchToken` uses the interface default. */
class NoOpLiveTimerClient : LiveTimerClient {
    override suspend fun serverNow(): Long = throw AuthServiceError.NotConfigured
    override suspend fun change(request: LiveTimerChange): LiveTimer =
        throw AuthServiceError.NotConfigured
    /**
     * Unlike serverNow and change, this yields null instead of throwing.
     */
    override suspend fun myPersonId(): String? = null
}
