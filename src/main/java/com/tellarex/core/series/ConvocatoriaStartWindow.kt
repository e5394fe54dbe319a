package com.tellarex.core.series

import java.time.Duration
import java.time.Instant

/** Time windows around the start of a convocatoria. */
object ConvocatoriaStartWindow {

    /** How long after the start a convocatoria stays featured. */
    val FEATURED_AFTER: Duration = Duration.ofHours(3)

    /** How long after the start a late start is still allowed. */
    val LATE_START_UNTIL: Duration = Duration.ofHours(48)

    /**
     * Inclusive at both ends: a 20:00 start is open from 18:00 to 04:00 the next day. A null start
     * is never open.
     */
    fun isOpen(startsAt: Instant?, now: Instant): Boolean {
        startsAt ?: return false
        val openFrom = startsAt.minus(OPENS_BEFORE)
        val closeAfter = startsAt.plus(CLOSES_AFTER)
        return now >= openFrom && now <= closeAfter
    }

    /** True before the window opens, or after it closes until the late-start limit. */
    fun allowsPlayNow(startsAt: Instant?, now: Instant): Boolean {
        startsAt ?: return false
        if (isPending(startsAt, now)) return true
        // Play is refused inside the open window and resumes after 8 hours, until 48 hours past
        // the start.
        return now > startsAt.plus(CLOSES_AFTER) &&
            now <= startsAt.plus(LATE_START_UNTIL)
    }

    fun isPending(startsAt: Instant?, now: Instant): Boolean {
        startsAt ?: return false
        return now < startsAt.minus(OPENS_BEFORE)
    }

    fun isFeatured(startsAt: Instant?, now: Instant): Boolean {
        startsAt ?: return false
        // Runs from 2 hours before to 3 hours after the start, always inside the open window.
        return now >= startsAt.minus(OPENS_BEFORE) &&
            now <= startsAt.plus(FEATURED_AFTER)
    }

    val OPENS_BEFORE: Duration = Duration.ofHours(2)
    val CLOSES_AFTER: Duration = Duration.ofHours(8)
}
