/*
 * Holds a serializable tournament series with flat venue and registration columns, and rebuilds
 * grouped site and registration-opening values from them on each read.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteTournamentSeries(
    val id: String,
    val organizerUserId: String,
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
    val priorityEnabled: Boolean? = null
) {
    /**
     * This getter is recomputed on every access from the four venue columns plus notes, and the
     * result is not stored.
     */
    val site: ConvocatoriaSite
        get() = ConvocatoriaSite.fromColumns(
            venueName,
            venueAddress,
            venueLat,
            venueLng,
            notes
        )

    /**
     * The declared type is nullable, and the value is left entirely to parse.
     */
    val registrationOpening: ConvocatoriaRegistrationOpening?
        get() = ConvocatoriaRegistrationOpening.parse(
            registrationOpensDaysBefore,
            registrationOpensTime
        )
}
