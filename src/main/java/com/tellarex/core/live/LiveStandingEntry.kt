package com.tellarex.core.live

import kotlinx.serialization.Serializable

/** One row of the live standings. */
@Serializable
data class LiveStandingEntry(
    val position: Int,
    val participationId: String? = null,
    val name: String,
    val pointsFor: Int,
    val pointsAgainst: Int,
    val roundsPlayed: Int,
    val provisional: Boolean,
)
