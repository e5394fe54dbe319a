package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Detalle de una convocatoria con su serie y los datos del lugar. */
@Serializable
data class OccurrenceDetail(
    val occurrence: RemoteTournamentOccurrence,
    val series: RemotePublicSeries,
    val confirmedCount: Int? = null,
    val isOrganizer: Boolean? = null,
    val shareToken: String? = null,
    val venueName: String? = null,
    val venueAddress: String? = null,
    val venueLat: Double? = null,
    val venueLng: Double? = null,
    val notes: String? = null,
) {
    /// Las columnas sueltas, cuando están, mandan; si no, cae al bloque
    /// de la occurrence.
    val site: ConvocatoriaSite
        get() = ConvocatoriaSite.fromColumns(venueName, venueAddress, venueLat, venueLng, notes)
            .takeIf { !it.isEmpty }
            ?: occurrence.site

    /// Título de la occurrence, con el de la serie como referencia.
    val displayTitle: String
        get() = occurrence.displayTitle(series.title)
}
