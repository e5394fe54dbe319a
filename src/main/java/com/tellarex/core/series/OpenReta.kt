/*
 * Turns one remote open-occurrence row into a net's read-model, then into a card model for
 * display. `of` rejects rows without a canonical id or start time, assembles site, organizer and
 * slot faces, and derives the user's place. `cardModel` maps that place onto the agenda's place
 * values before building the card.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ConvocatoriaVenue
import com.tellarex.core.backend.RemoteOpenOccurrence
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.backend.urlOrNull
import com.tellarex.core.model.OnePadelDialect
import java.time.Instant
import java.time.ZoneId

/** A net's full read-model — the summary fields plus the organizer face and the faces of who's in. */
data class OpenReta(
    val id: String,
    val seriesId: String?,
    val title: String,
    val startsAt: Instant,
    val timeZone: String?,
    val capacity: Int,
    val taken: Int,
    val entryMode: OpenRetaEntryMode,
    val courtCost: String?,
    val site: ConvocatoriaSite?,
    val distanceKm: Double?,
    val organizer: ConvocatoriaFace?,
    val myPlace: MyPlace,
    val faces: List<OpenRetaFace> = emptyList(),
) {
    /**
     * Clamped at zero, so an overbooked net (capacity 4, taken 5) reports 0 free rather than -1.
     */
    val free: Int get() = maxOf(0, capacity - taken)
    /**
     * Also true when capacity is 0 or taken exceeds capacity, since both clamp free to 0.
     */
    val isFull: Boolean get() = free == 0

    /** The current user's relation to the net. */
    enum class MyPlace { NONE, ORGANIZER, REQUESTED, CONFIRMED, WAITLISTED }

    /** A [ConvocatoriaCardModel] for this net. The recurrence is always ONCE here; the faces are
     * only passed on when there are any. */
    fun cardModel(dialect: OnePadelDialect, now: Instant, zone: ZoneId): ConvocatoriaCardModel {
        // A user with no relation to the net is shown as FOLLOWING on the card.
        val place = when (myPlace) {
            MyPlace.NONE -> OnePadelAgendaItem.Place.FOLLOWING
            MyPlace.ORGANIZER -> OnePadelAgendaItem.Place.ORGANIZER
            MyPlace.REQUESTED -> OnePadelAgendaItem.Place.REQUESTED
            MyPlace.CONFIRMED -> OnePadelAgendaItem.Place.CONFIRMED
            MyPlace.WAITLISTED -> OnePadelAgendaItem.Place.WAITLISTED
        }
        val recurrence = OnePadelRecurrence.ONCE
        // The title is named with a one-off recurrence, and the net's own time zone is passed in
        // for naming alongside the viewer's zone.
        val named = ConvocatoriaNames.display(title, startsAt, recurrence, dialect,
            ConvocatoriaZones.naming(timeZone, null, zone))
        val model = ConvocatoriaCardModel.make(named, startsAt, capacity, taken, place, null, site,
            recurrence, null, now, zone)
        // An empty face list becomes null, so the card is given faces only when the net has any.
        // Hidden slots are still included, with their identity already stripped.
        return model.withFaces(faces.map { it.face }.takeIf { it.isNotEmpty() })
            .withOrganizer(organizer)
    }

    companion object {
        /** Null when the row has no canonical id/time — a net broken enough to not exist. */
        fun of(row: RemoteOpenOccurrence): OpenReta? {
            // Both checks return early, so a row without a valid id or start time yields no net at
            // all.
            val id = row.occurrenceId.canonicalUuid() ?: return null
            val startsAt = row.startsAtInstant ?: return null
            // An empty venue name falls through to a notes-only site with no venue. A coordinate
            // is attached only when both latitude and longitude are present and valid. With no
            // name and no notes, the site is null.
            val site = row.venueName?.takeIf { it.isNotEmpty() }?.let { name ->
                ConvocatoriaSite(
                    ConvocatoriaVenue(
                        name, row.venueAddress,
                        if (row.venueLat != null && row.venueLng != null)
                            ConvocatoriaVenue.Coordinate(row.venueLat, row.venueLng)
                                .takeIf { it.isValid }
                        else null),
                    row.notes)
            } ?: row.notes?.let { ConvocatoriaSite(null, it) }
            return OpenReta(
                id = id,
                seriesId = row.seriesId.canonicalUuid(),
                title = row.title.orEmpty(),
                startsAt = startsAt,
                timeZone = row.timeZone,
                capacity = row.capacity,
                taken = row.confirmedCount ?: 0,
                entryMode = OpenRetaEntryMode.parse(row.entryMode),
                courtCost = row.courtCost,
                site = site,
                distanceKm = row.distanceKm,
                organizer = row.organizerFirstName?.let { first ->
                    ConvocatoriaFace(
                        id = 0, firstName = first, photoUrl = row.organizerPhotoUrl.urlOrNull(),
                        isMe = row.isOrganizer ?: false,
                        avatarKey = row.organizerAvatarKey,
                        personId = row.organizerPersonId.canonicalUuid(),
                    )
                },
                myPlace = when {
                    // Being organizer wins over any status. Any status string other than these
                    // three exact values maps to NONE.
                    row.isOrganizer == true -> MyPlace.ORGANIZER
                    row.myStatus == "requested" -> MyPlace.REQUESTED
                    row.myStatus == "confirmed" -> MyPlace.CONFIRMED
                    row.myStatus == "waitlisted" -> MyPlace.WAITLISTED
                    else -> MyPlace.NONE
                },
                faces = (row.faces ?: emptyList()).map { OpenRetaFace.of(it) },
            )
        }
    }
}
