/*
 * Holds a serializable, flat record of one public series, with venue and registration-opening data
 * kept as separate nullable columns. Two computed properties combine those columns into domain
 * objects each time they are read, so the columns stay the single source of truth.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Serie aplanada con su shape pública (sin state ni config de visibilidad).
 */
@Serializable
data class RemotePublicSeries(
    val id: String,
    val title: String,
    val scheduleRule: String? = null,
    val timeZone: String,
    val venueName: String? = null,
    val venueAddress: String? = null,
    val venueLat: Double? = null,
    val venueLng: Double? = null,
    val notes: String? = null,
    val registrationOpensDaysBefore: Int? = null,
    val registrationOpensTime: String? = null,
    val scheduleAnchor: String? = null,
    val scheduleTime: String? = null,
    val defaultCapacity: Int? = null,
    val invitesOrganizerOnly: Boolean? = null,
    val priorityEnabled: Boolean? = null,
) {
    /**
     * A getter-only property has no backing field, so it is rebuilt from the five venue columns on
     * every access and is never serialized.
     */
    val site: ConvocatoriaSite
        get() =
            ConvocatoriaSite.fromColumns(
                venueName = venueName,
                venueAddress = venueAddress,
                venueLat = venueLat,
                venueLng = venueLng,
                notes = notes,
            )

    /**
     * This is derived from the two registration columns on each read and may be null, so callers
     * must handle a missing opening.
     */
    val registrationOpening: ConvocatoriaRegistrationOpening?
        get() = ConvocatoriaRegistrationOpening.parse(registrationOpensDaysBefore, registrationOpensTime)
}
