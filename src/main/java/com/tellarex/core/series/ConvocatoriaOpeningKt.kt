@file:JvmName("ConvocatoriaOpeningKt")

package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import java.time.Instant
import java.time.ZoneId

/**
 * The instant this opening puts registration in front of people, for a game
 * that starts at [startsAt] in [zone].
 *
 * Never later than [startsAt] itself.
 */
fun ConvocatoriaRegistrationOpening.opensAt(startsAt: Instant, zone: ZoneId): Instant {
    // Subtracts calendar days in zone, so the wall-clock hour holds across daylight-saving
    // changes.
    val day = startsAt.atZone(zone).toLocalDate().minusDays(daysBefore.toLong())
    // Clamps openings after the start, such as daysBefore 0 at 10:00 for a 09:00 game, to
    // startsAt.
    return minOf(day.atTime(hour, minute).atZone(zone).toInstant(), startsAt)
}

/** The weekday this opening falls on, for a game played on [forGameWeekday]. */
fun ConvocatoriaRegistrationOpening.weekday(forGameWeekday: Int): Int =
    ConvocatoriaOpening.weekday(forGameWeekday, daysBefore)
