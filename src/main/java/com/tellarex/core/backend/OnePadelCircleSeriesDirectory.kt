package com.tellarex.core.backend

import java.time.Instant

/** Converts a server row into a directory entry, or null when its ids or start time are invalid. */
fun RemoteOccurrenceSeries.entry(): Pair<String, OnePadelCircleSeriesInfo>? {
    // Any unparseable id or start drops the whole row rather than keeping a partial entry.
    val occurrence = canonicalUuid(occurrenceId) ?: return null
    val rawSeries = canonicalUuid(seriesId) ?: return null
    val start: Instant = SocialDates.parse(startsAt) ?: return null

    return occurrence to OnePadelCircleSeriesInfo(
        seriesId = rawSeries,
        title = title,
        scheduleRule = scheduleRule,
        timeZone = timeZone,
        startsAt = start,
    )
}
