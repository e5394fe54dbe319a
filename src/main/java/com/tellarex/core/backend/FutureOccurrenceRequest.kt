/*
 * Serializable request body describing one future occurrence of a series.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Only pScheduleRule may be omitted; it defaults to null.
 */
@Serializable
internal class FutureOccurrenceRequest(
    val pSeriesId: String,
    val pStartsAt: String,
    val pTimeZone: String,
    val pCapacity: Int,
    val pScheduleRule: String? = null,
)
