package com.tellarex.core.results

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Calendar-boundary and week arithmetic on epoch millis, evaluated in [zone], with the
 * first day of the week taken from [locale].
 */
data class ResultsCalendar(
    val zone: ZoneId = ZoneId.systemDefault(),
    val locale: Locale = Locale.getDefault(),
) {
    /**
     * Every boundary is computed in zone. If local midnight falls in a daylight-saving gap,
     * atStartOfDay returns the first valid time after it.
     */
    private fun local(millis: Long): ZonedDateTime =
        Instant.ofEpochMilli(millis).atZone(zone)

    private fun ZonedDateTime.epochMillis(): Long = toInstant().toEpochMilli()

    /** Start of the local calendar day containing [millis], as epoch millis. */
    fun startOfDay(millis: Long): Long =
        local(millis).toLocalDate().atStartOfDay(zone).epochMillis()

    /** Start of the local week containing [millis] (Monday under a Monday-first locale). */
    fun startOfWeek(millis: Long): Long {
        // previousOrSame keeps the date when it is already the first weekday. Under a Sunday-first
        // locale, a Wednesday moves back to the preceding Sunday.
        val day = local(millis).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(WeekFields.of(locale).firstDayOfWeek))
            .atStartOfDay(zone)
        return day.epochMillis()
    }

    /** Start of the local calendar month containing [millis], as epoch millis. */
    fun startOfMonth(millis: Long): Long =
        local(millis).toLocalDate().withDayOfMonth(1).atStartOfDay(zone).epochMillis()

    /** Start of the local calendar year containing [millis], as epoch millis. */
    fun startOfYear(millis: Long): Long =
        local(millis).toLocalDate().withDayOfYear(1).atStartOfDay(zone).epochMillis()

    /** [millis] moved by [months] calendar months, keeping wall-clock time and zone. */
    fun addingMonths(millis: Long, months: Long): Long =
        local(millis).plusMonths(months).epochMillis()

    /** Weekday number: 1 = Sunday ... 7 = Saturday. */
    fun weekday(millis: Long): Int = (local(millis).dayOfWeek.value % 7) + 1

    /** Whole days between [from] and [to], measured in the local zone. */
    fun daysBetween(from: Long, to: Long): Long =
        ChronoUnit.DAYS.between(local(from), local(to))
}
