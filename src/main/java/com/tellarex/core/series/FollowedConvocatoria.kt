/*
 * Pairs a followed remote tournament occurrence with its series title, notification flag and
 * recurrence. The ids, times, site and title are getters without backing fields, so they are
 * recomputed from the occurrence on every read and are not serialized.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.RemoteTournamentOccurrence
import com.tellarex.core.backend.canonicalUuid
import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * Una convocatoria de torneo concreta que el jugador sigue.
 */
@Serializable
data class FollowedConvocatoria(
    val occurrence: RemoteTournamentOccurrence,
    val seriesTitle: String,
    val notificationsEnabled: Boolean,
    val recurrence: OnePadelRecurrence = OnePadelRecurrence.ONCE,
) {
    val occurrenceId: String? get() = occurrence.id.canonicalUuid()
    val seriesId: String? get() = occurrence.seriesId.canonicalUuid()
    val startsAt: Instant? get() = occurrence.startsAtInstant
    val registrationOpensAt: Instant? get() = occurrence.registrationOpensAtInstant
    /**
     * An empty site is reported as null rather than as an empty value.
     */
    val site: ConvocatoriaSite? get() = occurrence.site.takeIf { !it.isEmpty }
    val displayTitle: String get() = occurrence.displayTitle(seriesTitle)
}
