/*
 * Carries a match id with two integer scores, serializable through kotlinx.serialization.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

@Serializable
data class WatchScore(
    val matchId: String,
    val score1: Int,
    val score2: Int
)
