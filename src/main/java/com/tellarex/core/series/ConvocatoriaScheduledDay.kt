package com.tellarex.core.series

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The day a convocatoria is scheduled for, seen relative to today in a given zone.
 */
enum class ConvocatoriaScheduledDay {
    /** The convocatoria is on today's date and has not started yet. */
    TODAY,

    /** The convocatoria is tomorrow. */
    TOMORROW,

    /** Any later day. */
    OTHER,

    /** Today, with [now] after the convocatoria started. */
    PAST_TODAY,

    /** The day before today. */
    YESTERDAY,

    /** Before yesterday. */
    PAST_OTHER,
    ;

    companion object {
        /**
         * The scheduled day of a convocatoria starting at [startsAt], seen at [now] in [zone].
         *
         * @param startsAt when the convocatoria begins.
         * @param now the current instant.
         * @param zone the zone the dates are read in.
         */
        fun of(
            startsAt: Instant,
            now: Instant,
            zone: ZoneId,
        ): ConvocatoriaScheduledDay {
            // Both dates are read in the same zone, so a start just after midnight there counts as
            // the next day even if it is still the previous day elsewhere.
            val starts = startsAt.atZone(zone).toLocalDate()
            val today = now.atZone(zone).toLocalDate()
            // The comparison is strict, so a start exactly at now is not past and reads as TODAY.
            return if (startsAt < now) {
                when (starts) {
                    today -> PAST_TODAY

                    today.minusDays(1) -> YESTERDAY

                    else -> PAST_OTHER
                }
            } else {
                // Here startsAt is not before now, so starts is never before today and every day
                // after tomorrow falls to OTHER.
                when (starts) {
                    today -> TODAY

                    today.plusDays(1) -> TOMORROW

                    else -> OTHER
                }
            }
        }
    }
}
