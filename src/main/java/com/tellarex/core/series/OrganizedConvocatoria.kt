package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ConvocatoriaSiteText
import com.tellarex.core.backend.RemoteOrganizerOccurrence
import com.tellarex.core.backend.SocialDates
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * One convocatoria as the organizer sees it: the raw [RemoteOrganizerOccurrence] together with the
 * series title, plus the values derived from them.
 */
@Serializable
public data class OrganizedConvocatoria(
    val occurrence: RemoteOrganizerOccurrence,
    val seriesTitle: String?,
    /** The convocatoria's site, or null when there is none. */
    val site: ConvocatoriaSite? = null,
    /** Number of taken places, or null when unknown. */
    val takenCount: Int? = null,
    /** The schedule this convocatoria keeps to; defaults to [OnePadelRecurrence.ONCE]. */
    val recurrence: OnePadelRecurrence = OnePadelRecurrence.ONCE,
) {
    /**
     * Recomputed on every read from the raw id. Null when canonicalUuid yields none, so not every
     * occurrence has a usable id.
     */
    public val occurrenceId: String? get() = occurrence.id.canonicalUuid()
    public val seriesId: String? get() = occurrence.seriesId.canonicalUuid()

    /** The clean display name: the per-occurrence heading, else the series name. */
    public val displayTitle: String?
        get() = ConvocatoriaSiteText.line(occurrence.title) ?: seriesTitle

    /**
     * Parsed on each access instead of stored, so it always tracks occurrence.startsAt and is not
     * a serialized field.
     */
    public val startsAt: Instant? get() = SocialDates.parse(occurrence.startsAt)
    public val registrationOpensAt: Instant? get() = occurrence.registrationOpensAtInstant

    /**
     * How this row names the Padel Reta, using the occurrence's time zone with [zone] as the
     * viewer's zone.
     */
    public fun retaName(dialect: OnePadelDialect, zone: ZoneId): RetaName.Display =
        ConvocatoriaNames.display(
            displayTitle,
            startsAt,
            recurrence,
            dialect,
            ConvocatoriaZones.naming(occurrence.timeZone, null, zone),
        )

    /** The invite built from the canonical occurrence id and share token, or null when either is missing. */
    public val invite: ConvocatoriaInvite?
        get() {
            // Reuses occurrenceId so the invite carries the same canonical id as the row.
            val id = occurrenceId ?: return null
            // The token must canonicalize too; an id alone never yields an invite.
            val token = occurrence.shareToken.canonicalUuid() ?: return null
            return ConvocatoriaInvite(id, token)
        }
}
