package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Result of pushing series settings onto its occurrences: how many were
 * applied, which occurrences kept their own values, and which ones were left
 * alone because of capacity or weekday conflicts.
 */
@Serializable
data class SeriesSettingsReport(
    val applied: Int = 0,
    val keptOwn: List<KeptOwn> = emptyList(),
    val capacityConflicts: List<String> = emptyList(),
    val weekdayConflicts: List<String> = emptyList(),
) {
    /**
     * One entry per occurrence that kept its own values; fields names those values and decodes as
     * empty when the key is absent.
     */
    @Serializable
    data class KeptOwn(
        val occurrenceId: String,
        val fields: List<String> = emptyList(),
    )
}
