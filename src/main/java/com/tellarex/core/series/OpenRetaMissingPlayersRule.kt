package com.tellarex.core.series

import java.time.Duration
import java.time.Instant

/** The missing-players warning: shown while players are missing, the match isn't announced, and
 * the start is still ahead but within [WINDOW]. */
object OpenRetaMissingPlayersRule {
    val WINDOW: Duration = Duration.ofDays(3)

    /**
     * The start must be strictly ahead. Exactly three days out still shows, but a second later
     * does not. A null count or start never shows.
     */
    fun shows(missing: Int?, startsAt: Instant?, isAnnounced: Boolean, now: Instant): Boolean =
        missing != null && missing > 0 && !isAnnounced &&
            startsAt != null && startsAt > now && Duration.between(now, startsAt) <= WINDOW
}
