package com.tellarex.watchlink

import kotlinx.serialization.Serializable

/** A span of the workout, e.g. a pause. */
@Serializable
data class WatchTimeRange(
    /** Unix milliseconds. */
    val startEpochMillis: Long,
    val endEpochMillis: Long,
)
