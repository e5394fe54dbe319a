/*
 * Stores a followed series' title and, optionally, its latest occurrence id and start, serializing
 * the start as an ISO instant.
 */
package com.tellarex.core.series

import com.tellarex.core.json.InstantIsoSerializer
import kotlinx.serialization.Serializable
import java.time.Instant

@Serializable
data class FollowedSeriesInfo(
    val title: String,
    val lastOccurrenceId: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val lastStartsAt: Instant? = null,
)
