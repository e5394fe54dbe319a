package com.tellarex.core.series

import java.time.Instant

/**
 * What to show for a scheduled occurrence before it starts — a countdown, a
 * prompt that the organizer can start it, or nothing.
 */
enum class ConvocatoriaStartNotice {
    COUNTDOWN,
    ORGANIZER_CAN_START,
    NONE;

    companion object {
        /**
         * A live or unscheduled occurrence, or one with no start time, shows nothing.
         */
        fun resolve(
            startsAt: Instant?,
            isScheduled: Boolean,
            isLive: Boolean,
            now: Instant,
        ): ConvocatoriaStartNotice =
            if (!isScheduled || isLive || startsAt == null) NONE
            else when {
                // Pending is tested first, so COUNTDOWN wins wherever both windows hold.
                ConvocatoriaStartWindow.isPending(startsAt, now) -> COUNTDOWN
                ConvocatoriaStartWindow.isFeatured(startsAt, now) -> ORGANIZER_CAN_START
                else -> NONE
            }
    }
}
