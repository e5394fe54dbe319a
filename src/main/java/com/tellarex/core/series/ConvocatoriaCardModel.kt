/*
 * Builds the display model for a convocatoria card, deriving its status, capacity figures and date
 * block from raw agenda data in a caller-supplied zone and instant. The agenda-item overload of
 * make delegates to the lower-level make, which clamps capacity first, then resolves the status
 * through status(). That status then decides which optional fields survive, such as the
 * registration opening time, signedUpBy and invitedBy. Faces and organizer start empty and are
 * attached afterwards through withFaces and withOrganizer, which return copies rather than
 * mutating the model.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ConvocatoriaVenue
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

data class ConvocatoriaCardModel(
    val title: String,
    val alias: String?,
    val startsAt: ZonedDateTime?,
    val dateBlock: DateBlock?,
    val capacity: Capacity?,
    val status: Status,
    val registrationOpensAt: ZonedDateTime?,
    val venue: ConvocatoriaVenue?,
    val notes: String?,
    val recurrence: OnePadelRecurrence,
    val faces: List<ConvocatoriaFace> = emptyList(),
    val organizer: ConvocatoriaFace? = null,
    val signedUpBy: String? = null,
    val invitedBy: List<String> = emptyList(),
) {

    data class DateBlock(
        val day: Int,
        val weekday: Int,
        val month: Int,
        val isToday: Boolean,
    )

    data class Capacity(
        val capacity: Int,
        val taken: Int?,
    ) {
        /**
         * null whenever taken is unknown and never negative, so capacity 8 with taken 10 gives 0
         * rather than -2
         */
        val free: Int? get() = taken?.let { (capacity - it).coerceAtLeast(0) }
        val fraction: Double
            get() {
                // 0.0 when taken is unknown or capacity is not positive; otherwise clamped to
                // 0..1, so 6 of 8 gives 0.75
                val t = taken ?: return 0.0
                return if (capacity > 0) (t.toDouble() / capacity.toDouble()).coerceIn(0.0, 1.0) else 0.0
            }
    }

    /**
     * each status carries exactly one of three tones, and several statuses share a tone, so
     * callers can branch on tone instead of on every status
     */
    enum class Status(val tone: Tone) {
        ORGANIZER(Tone.HIGHLIGHT),
        CONFIRMED(Tone.HIGHLIGHT),
        REQUESTED(Tone.PENDING),
        WAITLISTED(Tone.PENDING),
        FULL(Tone.PENDING),
        OPEN(Tone.HIGHLIGHT),
        OPENS_LATER(Tone.PENDING),
        CANCELLED(Tone.MUTED),
        PLAYED(Tone.MUTED),
    }

    enum class Tone { HIGHLIGHT, PENDING, MUTED }

    val repeats: Boolean get() = recurrence.repeats

    // the organizer is shown when known, or when the viewer is the organizer
    val showsOrganizer: Boolean get() = organizer != null || status == Status.ORGANIZER
    /**
     * the viewer's own status is hidden only for the organizer case
     */
    val showsViewerStatus: Boolean get() = status != Status.ORGANIZER

    /**
     * without a capacity the strip receives a null taken count, with only the faces to go on
     */
    val facesStrip: ConvocatoriaPlaces.Strip?
        get() = ConvocatoriaPlaces.strip(capacity?.taken, faces)

    /**
     * a null list is stored as empty, so faces is never null
     */
    fun withFaces(faces: List<ConvocatoriaFace>?): ConvocatoriaCardModel =
        copy(faces = faces ?: emptyList())

    fun withOrganizer(organizer: ConvocatoriaFace?): ConvocatoriaCardModel =
        copy(organizer = organizer)

    companion object {
        // a cancelled or completed occurrence wins over the viewer's place in the agenda
        fun status(
            place: OnePadelAgendaItem.Place,
            occurrenceStatus: TournamentOccurrenceStatus?,
            free: Int?,
            registrationOpensAt: Instant?,
            now: Instant,
        ): Status {
            // only CANCELLED and COMPLETED short-circuit here; any other occurrence status,
            // including null, falls through to the viewer's place
            when (occurrenceStatus) {
                TournamentOccurrenceStatus.CANCELLED -> return Status.CANCELLED
                TournamentOccurrenceStatus.COMPLETED -> return Status.PLAYED
                else -> Unit
            }
            return when (place) {
                OnePadelAgendaItem.Place.ORGANIZER -> Status.ORGANIZER
                OnePadelAgendaItem.Place.CONFIRMED -> Status.CONFIRMED
                OnePadelAgendaItem.Place.REQUESTED -> Status.REQUESTED
                OnePadelAgendaItem.Place.WAITLISTED -> Status.WAITLISTED
                // a viewer with no current place sees the registration state instead; a pending
                // opening beats FULL, FULL needs free to be exactly 0, and a null free (no
                // capacity or unknown taken) gives OPEN
                OnePadelAgendaItem.Place.CANCELLED, OnePadelAgendaItem.Place.FOLLOWING ->
                    when {
                        ConvocatoriaOpening.isPending(registrationOpensAt, now) -> Status.OPENS_LATER
                        free == 0 -> Status.FULL
                        else -> Status.OPEN
                    }
            }
        }

        // the weekday comes from ConvocatoriaDates rather than the zoned value, and isToday
        // compares date with now in the same zone
        fun dateBlock(date: Instant, zone: ZoneId, now: Instant): DateBlock {
            val zoned = date.atZone(zone)
            return DateBlock(
                day = zoned.dayOfMonth,
                weekday = ConvocatoriaDates.weekday(date, zone),
                month = zoned.monthValue,
                isToday = ConvocatoriaDates.isSameDay(date, now, zone),
            )
        }

        fun make(
            name: RetaName.Display,
            startsAt: Instant?,
            capacity: Int?,
            taken: Int?,
            place: OnePadelAgendaItem.Place,
            occurrenceStatus: TournamentOccurrenceStatus?,
            site: ConvocatoriaSite?,
            recurrence: OnePadelRecurrence,
            registrationOpensAt: Instant?,
            now: Instant,
            zone: ZoneId,
        ): ConvocatoriaCardModel {
            // a null, zero or negative capacity yields no Capacity at all; taken is clamped into
            // 0..capacity, so capacity 8 with taken 11 stores 8 and free 0, giving FULL for a
            // non-participant
            val cap = capacity?.takeIf { it > 0 }?.let {
                Capacity(capacity = it, taken = taken?.coerceIn(0, it))
            }
            val resolved = status(place, occurrenceStatus, cap?.free, registrationOpensAt, now)
            // the opening time is kept only for OPENS_LATER, so a cancelled or confirmed card
            // drops it; faces, organizer, signedUpBy and invitedBy stay at their defaults here
            return ConvocatoriaCardModel(
                title = name.name,
                alias = name.alias,
                startsAt = startsAt?.atZone(zone),
                dateBlock = startsAt?.let { dateBlock(it, zone, now) },
                capacity = cap,
                status = resolved,
                registrationOpensAt = registrationOpensAt
                    ?.takeIf { resolved == Status.OPENS_LATER }
                    ?.atZone(zone),
                venue = site?.venue,
                notes = site?.notes,
                recurrence = recurrence,
            )
        }

        fun make(
            item: OnePadelAgendaItem,
            dialect: OnePadelDialect,
            now: Instant,
            zone: ZoneId,
        ): ConvocatoriaCardModel {
            val base = make(
                name = item.retaName(dialect, zone),
                startsAt = item.startsAt,
                capacity = item.capacity,
                taken = item.takenCount,
                place = item.place,
                occurrenceStatus = item.occurrenceStatus,
                site = item.site,
                recurrence = item.recurrence,
                registrationOpensAt = item.registrationOpensAt,
                now = now,
                zone = zone,
            )
            // signedUpBy survives only for a CONFIRMED viewer, and invitedBy only while the viewer
            // holds no place, otherwise both are cleared
            return base.copy(
                signedUpBy = if (item.signedUpBy != null && base.status == Status.CONFIRMED) item.signedUpBy else null,
                invitedBy = if (base.status in INVITED_STATUSES) item.invitedBy else emptyList(),
            )
        }

        // these are exactly the three statuses the CANCELLED and FOLLOWING place branch can
        // produce
        private val INVITED_STATUSES = setOf(Status.OPEN, Status.FULL, Status.OPENS_LATER)
    }
}
