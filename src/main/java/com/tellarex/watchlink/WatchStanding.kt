/*
 * Serializable standings row holding one player's id, name, pointsFor, pointDiff and matchesWon.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

@Serializable
data class WatchStanding(
    val id: String,
    val playerName: String,
    val pointsFor: Int,
    val pointDiff: Int,
    val matchesWon: Int,
)
