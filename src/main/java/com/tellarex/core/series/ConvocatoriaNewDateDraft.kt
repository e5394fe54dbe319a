package com.tellarex.core.series

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * The values a host would most plausibly enter when adding another date.
 */
data class ConvocatoriaNewDateDraft(
    val startsAt: Instant,
    val capacity: Int,
) {
    companion object {
        /**
         * The next date after `startsAt` following the recurrence, at least an hour from now,
         * with the capacity clamped to [ConvocatoriaLimits.CAPACITY] (8 when none is given).
         *
         * A null `startsAt` counts from `now`.
         */
        fun suggested(
            startsAt: Instant?,
            recurrence: OnePadelRecurrence,
            capacity: Int?,
            now: Instant,
            zone: ZoneId,
        ): ConvocatoriaNewDateDraft {
            // A missing startsAt measures the next date from now, so the fallback is a week from
            // now.
            val last = startsAt ?: now
            // No next date from the recurrence: fall back to seven days past the date.
            val next = recurrence.nextDate(last, zone) ?: last.plus(Duration.ofDays(7))
            // Stay at least an hour in the future.
            val earliest = now.plus(Duration.ofHours(1))
            // With now at 10:00 and the next recurrence date at 10:30, the draft starts at 11:00,
            // the later of the two.
            val date = maxOf(next, earliest)
            return ConvocatoriaNewDateDraft(
                startsAt = date,
                capacity = (capacity ?: 8).coerceIn(ConvocatoriaLimits.CAPACITY),
            )
        }
    }
}
