/*
 * Serializable match record with two name lists; both scores default to null.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

@Serializable
data class WatchMatch(
    val id: String,
    val pair1Names: List<String>,
    val pair2Names: List<String>,
    val score1: Int? = null,
    val score2: Int? = null
)
