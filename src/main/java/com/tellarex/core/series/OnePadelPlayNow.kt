/*
 * Chooses one thing for the Play screen to feature from a tournament flag and the user's agenda.
 * An Appointment carries the chosen agenda item, and getFeaturedOccurrenceId reads its occurrence
 * id; every other case yields null there.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.TournamentOccurrenceStatus
import java.time.Instant
import java.time.ZoneId

/** Resolves what the Play screen features, in priority order: tournament, appointment, court, none. */
sealed interface OnePadelPlayNow {
    data class Appointment(val item: OnePadelAgendaItem) : OnePadelPlayNow
    data object Tournament : OnePadelPlayNow
    data object Court : OnePadelPlayNow
    data object None : OnePadelPlayNow

    fun getFeaturedOccurrenceId(): String? =
        (this as? Appointment)?.item?.occurrenceId

    companion object {
        fun hasAgenda(agenda: OnePadelAgenda): Boolean =
            agenda.upcoming.isNotEmpty() || agenda.past.isNotEmpty() || agenda.organized.isNotEmpty()

        fun resolve(
            hasTournament: Boolean,
            agenda: OnePadelAgenda,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): OnePadelPlayNow {
            if (hasTournament) return Tournament

            // Only the first upcoming item the user organizes or is confirmed for is considered.
            val today = agenda.upcoming.firstOrNull { it.place == OnePadelAgendaItem.Place.ORGANIZER || it.place == OnePadelAgendaItem.Place.CONFIRMED }
            // Only the first matching upcoming item is checked, so if it starts on another day,
            // later upcoming items are skipped and the search moves on to past items.
            today?.startsAt?.takeIf { ConvocatoriaDates.isSameDay(it, now, zone) }?.let {
                return Appointment(today)
            }

            // A past item qualifies only while its occurrence is still SCHEDULED and
            // ConvocatoriaStartWindow accepts its start relative to now; the first qualifying item
            // in list order wins.
            val featured = agenda.past.firstOrNull {
                (it.place == OnePadelAgendaItem.Place.ORGANIZER || it.place == OnePadelAgendaItem.Place.CONFIRMED) &&
                    it.occurrenceStatus == TournamentOccurrenceStatus.SCHEDULED &&
                    ConvocatoriaStartWindow.isFeatured(it.startsAt, now)
            }
            if (featured != null) return Appointment(featured)

            // Court is returned whenever any agenda list has entries, even if nothing was
            // featured; None means all three lists are empty.
            return if (hasAgenda(agenda)) Court else None
        }
    }
}
