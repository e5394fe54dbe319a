/*
 * Turns loosely formatted schedule strings into java.time values, giving null for blank or
 * unparseable input. It also picks the id of the nearest upcoming scheduled occurrence.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.RemoteTournamentOccurrence
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.canonicalUuid

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeParseException

/** Parsing helpers for convocatoria schedules. */
object ConvocatoriaSchedule {
    fun time(value: String?): LocalTime? {
        val raw = value?.trim()?.ifEmpty { null } ?: return null
        return try {
            // Seconds and nanos are dropped, so "18:30:45" becomes 18:30.
            LocalTime.parse(raw).withSecond(0).withNano(0)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    fun date(value: String?): LocalDate? {
        val raw = value?.trim()?.ifEmpty { null } ?: return null
        return try {
            // Only the first ten characters are parsed, so an ISO date-time string yields just its
            // date.
            LocalDate.parse(raw.take(10))
        } catch (_: DateTimeParseException) {
            null
        }
    }

    fun nextDateId(
        upcoming: List<RemoteTournamentOccurrence>?,
        now: Instant,
    ): String? =
        (upcoming ?: emptyList())
            .filter {
                // An occurrence with no start instant falls back to Instant.MIN and is filtered
                // out. The earliest start after now wins.
                it.status == TournamentOccurrenceStatus.SCHEDULED &&
                    (it.startsAtInstant ?: Instant.MIN) > now
            }
            .minByOrNull { it.startsAtInstant ?: Instant.MAX }
            ?.id
            ?.canonicalUuid()
}
