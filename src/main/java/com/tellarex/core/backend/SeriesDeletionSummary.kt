/*
 * Holds two serializable counts, upcoming dates and people; absent fields decode as zero.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class SeriesDeletionSummary(
    val upcomingDates: Int = 0,
    val people: Int = 0,
)
