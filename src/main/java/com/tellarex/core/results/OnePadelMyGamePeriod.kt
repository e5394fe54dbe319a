package com.tellarex.core.results

import kotlin.ranges.LongRange

/** The period pills of the results filter. [THIS_YEAR] runs from the calendar's start of the year up to
 * now, [LAST_3_MONTHS] from three calendar months back up to now, both via [ResultsCalendar]. */
enum class OnePadelMyGamePeriod(
    val rawValue: String,
) {
    /** No time cut. */
    ALL("all"),
    THIS_YEAR("thisYear"),
    LAST_3_MONTHS("last3Months"),
    ;

    /** The epoch window the pill maps to, `null` for [ALL] (no period cut). */
    fun range(nowEpochMillis: Long, calendar: ResultsCalendar): LongRange? = when (this) {
        ALL -> null
        THIS_YEAR -> calendar.startOfYear(nowEpochMillis)..nowEpochMillis
        // The negative month count steps back three calendar months from now, not a fixed number
        // of days.
        LAST_3_MONTHS -> calendar.addingMonths(nowEpochMillis, -3)..nowEpochMillis
    }
}
