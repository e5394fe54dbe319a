/*
 * Serializable settings update for one series: every change is optional except the flag that
 * clears its schedule rule.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class UpdateSeriesSettingsRequest(
    val pSeriesId: String,
    val pTitle: String? = null,
    val pScheduleRule: String? = null,
    val pClearScheduleRule: Boolean,
    val pCapacity: Int? = null,
    val pHour: Int? = null,
    val pMinute: Int? = null,
)
