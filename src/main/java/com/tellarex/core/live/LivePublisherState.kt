/*
 * Immutable publishing status: the current state, the last user-facing error, and the version and
 * time of the last publish, all empty by default.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.UserFacingMessage
import java.time.Instant

data class LivePublisherState(
    val state: LivePublishState = LivePublishState.Idle,
    val lastError: UserFacingMessage? = null,
    val lastPublishedVersion: Int? = null,
    val lastPublishedAt: Instant? = null,
)
