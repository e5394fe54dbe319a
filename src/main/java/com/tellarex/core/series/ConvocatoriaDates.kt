package com.tellarex.core.series

import java.time.Instant
import java.time.ZoneId

/**
 * Pure date arithmetic for convocatorias.
 */
object ConvocatoriaDates {
    /**
     * The OnePadel weekday of an instant — 1 = Sunday .. 7 = Saturday.
     * `java.time` puts Monday at 1, so rotate it.
     */
    fun weekday(instant: Instant, zone: ZoneId): Int =
        ((instant.atZone(zone).dayOfWeek.value) % 7) + 1

    /** Whether two instants fall on the same calendar day in [zone]. */
    fun isSameDay(
        first: Instant,
        second: Instant,
        zone: ZoneId,
    ): Boolean =
        first.atZone(zone).toLocalDate() == second.atZone(zone).toLocalDate()

    /** The default start: tomorrow at 19:00 in [zone]. */
    fun defaultStart(
        now: Instant,
        zone: ZoneId,
    ): Instant =
        now
            .atZone(zone)
            .toLocalDate()
            .plusDays(1)
            .atTime(19, 0)
            .atZone(zone)
            .toInstant()
}
