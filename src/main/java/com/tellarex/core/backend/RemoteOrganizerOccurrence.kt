package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One tournament occurrence as seen by its organizer. [startsAt] and
 * [registrationOpensAt] are kept as raw strings and parsed with [SocialDates].
 */
@Serializable
data class RemoteOrganizerOccurrence(
    val id: String,
    val seriesId: String,
    val startsAt: String,
    val timeZone: String,
    val capacity: Int,
    val status: TournamentOccurrenceStatus,
    val shareToken: String,
    val title: String? = null,
    val venueName: String? = null,
    val venueAddress: String? = null,
    val venueLat: Double? = null,
    val venueLng: Double? = null,
    val notes: String? = null,
    /** Moment the occurrence's registration window opens. */
    val registrationOpensAt: String? = null,
) {
    /**
     * The site built from this occurrence's own venue columns and [notes].
     */
    val siteOverride: ConvocatoriaSite?
        get() = ConvocatoriaSite.fromColumns(
            venueName = venueName,
            venueAddress = venueAddress,
            venueLat = venueLat,
            venueLng = venueLng,
            notes = notes,
        )

    /**
     * The moment the occurrence's registration window opens, parsed from
     * [registrationOpensAt].
     */
    val registrationOpensAtInstant: Instant?
        get() = SocialDates.parse(registrationOpensAt)
}
