package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.Serializable

/** One occurrence of a tournament series. */
@Serializable
data class RemoteTournamentOccurrence(
    val id: String,
    val seriesId: String,
    val startsAt: String,        // ISO timestamp
    val timeZone: String,
    val capacity: Int,
    val status: TournamentOccurrenceStatus,
    // Optional per-occurrence 1-liner — NULL: title equals the series title.
    val title: String? = null,
    // Per-occurrence site columns.
    val venueName: String? = null,
    val venueAddress: String? = null,
    val venueLat: Double? = null,
    val venueLng: Double? = null,
    val notes: String? = null,
    val confirmedCount: Int? = null,
    val registrationOpensAt: String? = null, // ISO timestamp
    // Recurring-series labels.
    val seriesSlot: String? = null,
    val ownFields: List<String>? = null,
    // Tournament toggles; a null value falls back to the default via the accessors below.
    val openToPublic: Boolean? = null,
    val openEntryMode: String? = null,
    val openCourtCost: String? = null,
    val rosterHidden: Boolean? = null,
    val needsApproval: Boolean? = null,
    val publicOpensAt: String? = null, // ISO timestamp — when the public gate opens
) {
    /** Site built from the per-occurrence venue columns. */
    val site: ConvocatoriaSite
        get() = ConvocatoriaSite.fromColumns(venueName, venueAddress, venueLat, venueLng, notes)

    /**
     * Parsed again on every read rather than stored, so the string field stays the single source
     * of truth for serialization, and callers in tight loops may want to keep the result in a
     * local value.
     */
    val startsAtInstant: Instant? get() = SocialDates.parse(startsAt)

    /**
     * Typed as nullable because the registrationOpensAt column is optional and may be absent from
     * the payload, so callers must handle a missing opening time.
     */
    val registrationOpensAtInstant: Instant?
        get() = SocialDates.parse(registrationOpensAt)

    /** NULL/false/absent → false (visible roster). */
    val isRosterHidden: Boolean
        get() = rosterHidden ?: false

    /** NULL/false/absent → false (no approval needed). */
    val isApprovalNeeded: Boolean
        get() = needsApproval ?: false

    /** The instant the public open gate opens. */
    val publicOpensAtInstant: Instant?
        get() = SocialDates.parse(publicOpensAt)

    /** Displayed title: per-occurrence one-liner, else the parent series title. */
    fun displayTitle(seriesTitle: String): String =
        ConvocatoriaSiteText.line(title) ?: seriesTitle
}
