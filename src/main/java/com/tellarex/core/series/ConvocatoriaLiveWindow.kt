package com.tellarex.core.series

import java.time.Duration
import java.time.Instant

/**
 * When a convocatoria is live: from [OPENS_BEFORE] ahead of its start until
 * [ConvocatoriaStartWindow.CLOSES_AFTER] past it.
 */
object ConvocatoriaLiveWindow {
    /** How long before the start the live window opens. */
    val OPENS_BEFORE: Duration = Duration.ofHours(3)

    /**
     * Whether [startsAt] is inside the live window at [now]. A missing start
     * is never inside the window.
     */
    fun contains(startsAt: Instant?, now: Instant): Boolean {
        // Both bounds are inclusive: for a 18:00 start, exactly 15:00 already counts as live.
        if (startsAt == null) return false
        return now >= startsAt.minus(OPENS_BEFORE) &&
            now <= startsAt + ConvocatoriaStartWindow.CLOSES_AFTER
    }
}
