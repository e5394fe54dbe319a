/*
 * Serializable record of one participant's position and points within a tournament.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Missing personId or userId in the input decode to null.
 */
@Serializable
data class RemoteStanding(
    val tournamentId: String,
    val participationId: String,
    val personId: String? = null,
    val playerName: String,
    val userId: String? = null,
    val position: Int,
    val pointsFor: Int,
    val pointsAgainst: Int,
)
