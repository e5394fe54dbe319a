package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.OccurrenceRegistrationStatus
import com.tellarex.core.backend.RemoteOccurrenceRegistration
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.json.InstantIsoSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A convocatoria the player has joined: the player's [registration] together
 * with details of the associated tournament occurrence.
 *
 * [registration.status] tells whether the registration is still active.
 *
 * [title]/[startsAt]/[capacity] come from the associated tournament and may
 * be null.
 */
@Serializable
data class JoinedConvocatoria(
    val registration: RemoteOccurrenceRegistration,
    val title: String?,
    @Serializable(with = InstantIsoSerializer::class)
    val startsAt: Instant?,
    val capacity: Int?,
    /** Venue/address block of the occurrence. */
    val site: ConvocatoriaSite? = null,
    /** Occupied spots. */
    val takenCount: Int? = null,
    /** Lifecycle status of the occurrence. */
    val occurrenceStatus: TournamentOccurrenceStatus? = null,
    /** Recurrence of the chain; [OnePadelRecurrence.ONCE] by default. */
    val recurrence: OnePadelRecurrence = OnePadelRecurrence.ONCE,
    /** When registration for the occurrence opens. */
    @Serializable(with = InstantIsoSerializer::class)
    val registrationOpensAt: Instant? = null,
    /** The chain's own tournament-local time zone. */
    val timeZone: String? = null,
) {
    /** Canonical form of the registration's occurrence id. */
    val occurrenceId: String? get() = registration.occurrenceId.canonicalUuid()

    /** False once the registration has been cancelled. */
    val isActive: Boolean get() = registration.status != OccurrenceRegistrationStatus.CANCELLED
}
