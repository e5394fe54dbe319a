/*
 * Defines suspend calls to a live-following service: publish sends a snapshot and may throw the
 * listed errors, and fetch may return null.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.AuthServiceError
import kotlin.Throws

interface LiveFollowingClient {
    @Throws(
        AuthServiceError.InvalidResponse::class,
        AuthServiceError.NotConfigured::class,
        LiveFollowingError.UnsupportedSchema::class,
    )
    suspend fun publish(snapshot: LiveSnapshot): LivePublishOutcome

    suspend fun fetch(occurrenceId: String, shareToken: String?): LiveSnapshot?
}
