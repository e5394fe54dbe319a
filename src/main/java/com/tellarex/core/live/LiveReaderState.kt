/*
 * Immutable view of a followed live session: the latest snapshot with its freshness and update
 * time, its identifiers, a polling flag and an error, with defaults meaning nothing is loaded yet.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.UserFacingMessage
import java.time.Instant

data class LiveReaderState(
    val snapshot: LiveSnapshot? = null,
    val freshness: LiveFollowingFreshness = LiveFollowingFreshness.None,
    val lastUpdated: Instant? = null,
    val occurrenceId: String? = null,
    val shareToken: String? = null,
    val isPolling: Boolean = false,
    val errorMessage: UserFacingMessage? = null,
)
