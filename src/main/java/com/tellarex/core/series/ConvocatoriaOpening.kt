package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object ConvocatoriaOpening {

    /** The opening the editor suggests: two days before the game, at 10:00. */
    val SUGGESTED = ConvocatoriaRegistrationOpening(daysBefore = 2, hour = 10, minute = 0)

    // --- Day picker --------------------------------------------------------

    /** The weekday, `daysBefore` days earlier than the game's. Walks backwards
     *  modulo 7, so any offset maps to exactly one weekday in 1..7. */
    fun weekday(gameWeekday: Int, daysBefore: Int): Int =
        (((gameWeekday - 1 - daysBefore) % 7) + 7) % 7 + 1

    /**
     * The menu options for a given game weekday, most-distant first.
     */
    fun dayOptions(gameWeekday: Int): List<DayOption> =
        (ConvocatoriaRegistrationOpening.MAX_DAYS_BEFORE downTo 0).map { DayOption(it, weekday(gameWeekday, it)) }

    data class DayOption(val daysBefore: Int, val weekday: Int)

    // --- Reading together with the game's date ------------------------------

    /**
     * Registration is still closed at [now]: there is an opening instant and
     * it lies in the future.
     */
    fun isPending(opensAt: Instant?, now: Instant): Boolean =
        opensAt != null && now < opensAt

    /** Calendar-day distance from [now] to [date], read in [zone]. */
    fun distance(date: Instant, now: Instant, zone: ZoneId): Distance {
        // Compares calendar dates in zone, not 24-hour spans: now 23:00 and date 01:00 the next
        // day give 1, so TOMORROW.
        val dayDistance = ChronoUnit.DAYS.between(
            now.atZone(zone).toLocalDate(),
            date.atZone(zone).toLocalDate(),
        )
        return when {
            // Past dates give a negative distance and are read as TODAY too.
            dayDistance <= 0L -> Distance.TODAY
            dayDistance == 1L -> Distance.TOMORROW
            dayDistance <= 6L -> Distance.THIS_WEEK
            else -> Distance.LATER
        }
    }

    enum class Distance { TODAY, TOMORROW, THIS_WEEK, LATER }

    /**
     * Whole-hour/whole-minute countdown to [opensAt], at least one minute.
     * Null when [opensAt] is not in the future or is a day or more away.
     */
    fun countdown(opensAt: Instant, now: Instant): Countdown? {
        val seconds = Duration.between(now, opensAt).seconds
        // Only a positive gap under one day (86,400 seconds) gets a countdown.
        if (seconds <= 0 || seconds >= 86_400) return null
        // Division truncates, so 59 seconds gives 0, which is raised to one minute.
        val minutes = maxOf(1, (seconds / 60).toInt())
        // Hours truncate as well: 119 minutes shows as Hours(1).
        return if (minutes < 60) Countdown.Minutes(minutes) else Countdown.Hours(minutes / 60)
    }

    sealed interface Countdown {
        data class Minutes(val value: Int) : Countdown
        data class Hours(val value: Int) : Countdown
    }
}
