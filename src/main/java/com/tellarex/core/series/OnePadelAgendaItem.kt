package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.OccurrenceRegistrationStatus
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import java.time.Instant
import java.time.ZoneId

/**
 * One slot as shown in the agenda and on a series detail: the occurrence, the viewer's place in it,
 * and whether they follow it.
 *
 * [registration] is **null for a bystander** who follows the occurrence without having asked to be
 * there — a different bucket than `CANCELLED`.
 */
data class OnePadelAgendaItem(
    val occurrenceId: String,
    val title: String?,
    val startsAt: Instant?,
    val capacity: Int?,
    val occurrenceStatus: TournamentOccurrenceStatus?,
    val isOrganizer: Boolean,
    val registration: OccurrenceRegistrationStatus?,
    val isFollowing: Boolean,
    val shareToken: String?,
    /** The place and court, if known. */
    val site: ConvocatoriaSite? = null,
    /** How many places are taken, if known. */
    val takenCount: Int? = null,
    /** How often this slot plays. */
    val recurrence: OnePadelRecurrence = OnePadelRecurrence.ONCE,
    val seriesId: String? = null,
    /** When registration opens, if known. */
    val registrationOpensAt: Instant? = null,
    /** Who signed the viewer up for this slot, if someone did. */
    val signedUpBy: String? = null,
    /** The zone the slot plays in, if known. */
    val timeZone: String? = null,
    /** Who invited the viewer to this slot. */
    val invitedBy: List<String> = emptyList(),
) {

    /**
     * The viewer's place in this occurrence; no registration means the viewer only follows it.
     */
    val place: Place
        get() {
            // Organizer wins over any registration, so an organizer who is also registered reads
            // as ORGANIZER, and followsLiveAutomatically, which needs CONFIRMED, is therefore
            // never true for the organizer.
            if (isOrganizer) return Place.ORGANIZER
            // Used as an expression with no else branch, so the match must stay exhaustive: a new
            // registration status will not compile until it is mapped here.
            return when (registration) {
                // Null registration means a bystander who only follows, kept apart from CANCELLED,
                // which still means the viewer once asked to be there.
                null -> Place.FOLLOWING
                OccurrenceRegistrationStatus.CONFIRMED -> Place.CONFIRMED
                OccurrenceRegistrationStatus.REQUESTED -> Place.REQUESTED
                OccurrenceRegistrationStatus.WAITLISTED -> Place.WAITLISTED
                OccurrenceRegistrationStatus.CANCELLED -> Place.CANCELLED
            }
        }

    /**
     * FOLLOWING is reached only when registration is null and the viewer is not the organizer.
     */
    enum class Place { ORGANIZER, CONFIRMED, REQUESTED, WAITLISTED, CANCELLED, FOLLOWING }

    /**
     * The naming form for this card, composed from the fields the card already carries.
     * The zone is the slot's own, falling back to [zone].
     */
    fun retaName(dialect: OnePadelDialect, zone: ZoneId): RetaName.Display =
        ConvocatoriaNames.display(
            title,
            startsAt,
            recurrence,
            dialect,
            ConvocatoriaZones.naming(timeZone, null, zone),
        )

    /**
     * Whether the start shortcut should show on this card: only for the organizer, and only while
     * [ConvocatoriaStartWindow] is open for the listed start.
     */
    fun canStartFromCard(now: Instant): Boolean = isOrganizer && ConvocatoriaStartWindow.isOpen(startsAt, now)

    /**
     * Whether the viewer follows this slot live on their own: a confirmed player on a scheduled
     * occurrence that is inside [ConvocatoriaLiveWindow].
     */
    fun followsLiveAutomatically(now: Instant): Boolean =
        place == Place.CONFIRMED && occurrenceStatus == TournamentOccurrenceStatus.SCHEDULED &&
            ConvocatoriaLiveWindow.contains(startsAt, now)
}
