package com.tellarex.core.series

/**
 * Conflicts reported for a series save.
 */
data class ConvocatoriaSeriesNotice(
    /** Occurrences that collide on capacity. */
    val capacityConflicts: Int,
    /** Conflicts tied to the series' weekdays; zero when none are reported. */
    val weekdayConflicts: Int = 0,
)
