/*
 * Holds one open occurrence decoded from backend data by kotlinx.serialization, keeping the start
 * time as a raw string that is parsed on demand.
 */
package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only the four fields without defaults are required; all other fields default to null, so
 * payloads that omit them still decode.
 */
@Serializable
data class RemoteOpenOccurrence(
    val occurrenceId: String,
    val seriesId: String,
    val title: String? = null,
    val startsAt: String,
    val timeZone: String? = null,
    val capacity: Int,
    val confirmedCount: Int? = null,
    val entryMode: String? = null,
    val courtCost: String? = null,
    val venueName: String? = null,
    val venueAddress: String? = null,
    val venueLat: Double? = null,
    val venueLng: Double? = null,
    val distanceKm: Double? = null,
    val notes: String? = null,
    val organizerFirstName: String? = null,
    val organizerPhotoUrl: String? = null,
    val organizerAvatarKey: String? = null,
    val organizerPersonId: String? = null,
    val isOrganizer: Boolean? = null,
    val myStatus: String? = null,
    val faces: List<RemoteOpenOccurrenceFace>? = null,
) {
    /**
     * A getter with no backing field, so serialization skips it and each read parses startsAt
     * again.
     */
    val startsAtInstant: Instant? get() = SocialDates.parse(startsAt)
}
