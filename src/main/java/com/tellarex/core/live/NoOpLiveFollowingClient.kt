/*
 * Implements LiveFollowingClient without any backend: every publish call throws
 * AuthServiceError.NotConfigured.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.AuthServiceError

/** Inert client (no backend configured). */
public class NoOpLiveFollowingClient : LiveFollowingClient {
    override suspend fun publish(snapshot: LiveSnapshot): LivePublishOutcome =
        throw AuthServiceError.NotConfigured

    /**
     * Yields null for any occurrence ID and share token, so a fetch finds no snapshot instead of
     * throwing.
     */
    override suspend fun fetch(occurrenceId: String, shareToken: String?): LiveSnapshot? = null
}
