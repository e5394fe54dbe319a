/*
 * Serializable payload naming one shared live occurrence, with path strings for follow, stop and
 * upcoming.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoded; personId has none, so its key is required even
 * when null.
 */
@Serializable
data class LiveWatchFollow(
    val protocolVersion: Int = 1,
    val supabaseUrl: String,
    val anonKey: String,
    val occurrenceId: String,
    val shareToken: String,
    val personId: String?,
    val title: String,
    val viewerName: String? = null,
    val startsAtEpochMillis: Long? = null,
) {
    companion object {
        const val PATH = "/onepadel/live-follow"
        const val STOP_PATH = "/onepadel/live-follow/stop"
        const val UPCOMING_PATH = "/onepadel/live-upcoming"
    }
}
