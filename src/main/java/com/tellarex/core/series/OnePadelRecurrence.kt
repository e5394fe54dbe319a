/*
 * Maps series recurrence options to RRULE strings, steps a date forward by one interval, and reads
 * stored values back. The rule output round-trips through parse: "FREQ=WEEKLY;INTERVAL=2" is
 * lowercased, contains freq=weekly and interval=2, and gives FORTNIGHTLY.
 */
package com.tellarex.core.series

import java.time.Instant
import java.time.ZoneId

/**
 * Recurrence options for a series.
 */
enum class OnePadelRecurrence(val rawValue: String) {
    ONCE("once"),
    WEEKLY("weekly"),
    FORTNIGHTLY("fortnightly"),
    MONTHLY("monthly");

    /** RRULE value (null = single occurrence). */
    val rule: String? get() = when (this) {
        ONCE -> null
        WEEKLY -> "FREQ=WEEKLY;INTERVAL=1"
        FORTNIGHTLY -> "FREQ=WEEKLY;INTERVAL=2"
        MONTHLY -> "FREQ=MONTHLY;INTERVAL=1"
    }

    val repeats: Boolean
        get() = this != ONCE

    /** Date one interval after [after], in [zone]. Null for one-shot. */
    fun nextDate(after: Instant, zone: ZoneId): Instant? {
        // Adding in zoned time keeps the local wall-clock time across offset changes; plusMonths
        // clamps to month end, so Jan 31 steps to the last day of February.
        val zoned = after.atZone(zone)
        val next = when (this) {
            ONCE -> null
            WEEKLY -> zoned.plusWeeks(1)
            FORTNIGHTLY -> zoned.plusWeeks(2)
            MONTHLY -> zoned.plusMonths(1)
        }
        return next?.toInstant()
    }

    companion object {
        val DEFAULT = WEEKLY

        /** Decode from a stored schedule/rule; anything unrecognised is treated as a one-shot. */
        fun parse(stored: String?): OnePadelRecurrence {
            val raw = stored?.trim()?.lowercase().orEmpty()
            if (raw.isEmpty()) return ONCE
            if (raw.contains("freq=monthly")) return MONTHLY
            if (raw.contains("freq=weekly")) {
                return if (raw.contains("interval=2")) FORTNIGHTLY else WEEKLY
            }
            if (raw.contains("mensual") || raw.contains("month")) return MONTHLY
            // This runs before the generic week check, because "biweekly" also contains "week" and
            // would otherwise decode as WEEKLY.
            if (raw.contains("quincen") || raw.contains("fortnight") || raw.contains("biweek")) {
                return FORTNIGHTLY
            }
            if (raw.contains("semanal") || raw.contains("week")) return WEEKLY
            // Unrecognised text falls back to ONCE, not to DEFAULT.
            return ONCE
        }
    }
}
