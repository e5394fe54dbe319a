package com.tellarex.core.live

import kotlinx.serialization.Serializable

/**
 * The minimal tournament record the watch renders as a header label.
 */
@Serializable
data class LiveTournamentInfo(
    val id: String? = null,
    val title: String,
    val format: String,
    val roundCount: Int? = null,
)
