package com.tellarex.core.backend

import java.time.Instant

/** The amount of series detail a surface needs: stable identity, name and start time. */
data class OnePadelCircleSeriesInfo(
    val seriesId: String,
    val title: String,
    val scheduleRule: String?,
    val timeZone: String,
    val startsAt: Instant,
)
