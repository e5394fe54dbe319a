/*
 * Serializable envelope pairing one WatchSnapshot with optional roster and recent results lists,
 * versioned by protocolVersion.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

@Serializable
data class WatchSnapshotMessage(
    val protocolVersion: Int = 1,
    val snapshot: WatchSnapshot,
    val roster: List<WatchPlayerIdentity>? = null,
    val recentResults: List<WatchRecentResult>? = null,
)
