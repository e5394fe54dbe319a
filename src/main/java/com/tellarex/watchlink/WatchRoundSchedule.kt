package com.tellarex.watchlink

import kotlinx.serialization.Serializable

/**
 * One round in the tournament schedule.
 */
@Serializable
data class WatchRoundSchedule(
    val roundNumber: Int,
    val matches: List<WatchMatch>,
)
