package com.tellarex.app.feature.person

// UI state of the report-a-player flow.
data class PersonReportUi(
    val isSending: Boolean = false,
    val failed: Boolean = false,
    val thanks: Boolean = false,
)
