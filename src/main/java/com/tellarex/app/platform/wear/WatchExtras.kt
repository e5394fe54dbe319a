package com.tellarex.app.platform.wear

import com.tellarex.watchlink.WatchPlayerIdentity
import com.tellarex.watchlink.WatchRecentResult

// Roster player identities and recent results added to the watch snapshot.

data class WatchExtras(
    val roster: List<WatchPlayerIdentity>? = null,
    val recentResults: List<WatchRecentResult>? = null,
)
