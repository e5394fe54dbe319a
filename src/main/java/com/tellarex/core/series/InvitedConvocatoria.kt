/*
 * Pairs an occurrence invite with display details; title, start time and time zone default to the
 * invite's own values, while other details start empty.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.RemoteMyOccurrenceInvite
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.json.InstantIsoSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Defaults apply only when a field is omitted, so decoding or callers can override them.
 */
@Serializable
data class InvitedConvocatoria(
    val invite: RemoteMyOccurrenceInvite,
    val title: String? = invite.title,
    @Serializable(with = InstantIsoSerializer::class)
    val startsAt: Instant? = invite.startsAtInstant,
    val capacity: Int? = null,
    val site: ConvocatoriaSite? = null,
    val takenCount: Int? = null,
    val occurrenceStatus: TournamentOccurrenceStatus? = null,
    val recurrence: OnePadelRecurrence = OnePadelRecurrence.ONCE,
    @Serializable(with = InstantIsoSerializer::class)
    val registrationOpensAt: Instant? = null,
    val timeZone: String? = invite.timeZone,
) {
    /**
     * Getters without backing fields, so serialization skips them and they always reflect the
     * current invite.
     */
    val occurrenceId: String? get() = invite.occurrenceId.canonicalUuid()
    val seriesId: String? get() = invite.seriesId.canonicalUuid()
    val shareToken: String? get() = invite.shareToken.canonicalUuid()
}
