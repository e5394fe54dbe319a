/*
 * Groups two pairs of players under an integer court id.
 */
package com.tellarex.engine

data class KOCCourt(
    val id: Int,
    val pair1: List<Player>,
    val pair2: List<Player>
)
