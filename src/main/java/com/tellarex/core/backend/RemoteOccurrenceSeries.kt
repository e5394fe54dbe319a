/*
 * Holds one occurrence of a series as serializable data, keeping its time zone and start time as
 * strings.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except scheduleRule, which defaults to null when absent.
 */
@Serializable
data class RemoteOccurrenceSeries(
    val occurrenceId: String,
    val seriesId: String,
    val title: String,
    val scheduleRule: String? = null,
    val timeZone: String,
    val startsAt: String,
)
