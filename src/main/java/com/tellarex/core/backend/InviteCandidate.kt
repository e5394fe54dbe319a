package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Convocatoria candidata a invitación: una ocurrencia de una serie, con su inicio y los datos
 * opcionales para pintarla. [isOrganizer] indica si el usuario es quien la convocó y [listOpen] si
 * la lista está abierta.
 */
@Serializable
data class InviteCandidate(
    val occurrenceId: String,
    val seriesId: String,
    val startsAt: String,
    val title: String? = null,
    val scheduleRule: String? = null,
    val timeZone: String? = null,
    val isOrganizer: Boolean,
    val listOpen: Boolean,
    /** Hay plaza libre en la ocurrencia. */
    val hasRoom: Boolean,
    /** El estado en lista del usuario sobre la ocurrencia; `null` = no figura en ella. */
    val personStatus: String? = null,
    val shareToken: String? = null,
) {
    /**
     * Parsed again on every read and never cached, so startsAt keeps the exact serialized text.
     */
    val startsAtInstant: Instant? get() = SocialDates.parse(startsAt)

    /**
     * Any status value counts as listed; only an absent status means the user is not on the list.
     */
    val isPersonListed: Boolean get() = personStatus != null

    /** La convocatoria como invitación compartible; `null` si el id de ocurrencia no es un UUID válido. */
    val invite: ConvocatoriaInvite?
        get() = canonicalUuid(occurrenceId)?.let {
            // The share token is canonicalised like the occurrence id, but only the occurrence id
            // decides whether an invite exists.
            ConvocatoriaInvite(it, shareToken = canonicalUuid(shareToken))
        }
}
