/*
 * Five-state sealed type that a when can match exhaustively; only Stale carries data, an Instant,
 * while the other four are singletons.
 */
package com.tellarex.core.live

import java.time.Instant

sealed class LiveFollowingFreshness {
    data object Fresh : LiveFollowingFreshness()
    data class Stale(val since: Instant) : LiveFollowingFreshness()
    data object None : LiveFollowingFreshness()
    data object Unauthorized : LiveFollowingFreshness()
    data object Offline : LiveFollowingFreshness()
}
