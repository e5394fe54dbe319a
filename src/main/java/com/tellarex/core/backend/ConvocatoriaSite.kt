package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Sede estructurada de una convocatoria de padel.
 */
@Serializable
data class ConvocatoriaSite(
    /**
     * Sede estructurada, o `null` si no hay ninguna.
     */
    val venue: ConvocatoriaVenue? = null,
    /**
     * Notas del emplazamiento.
     */
    val notes: String? = null,
) {
    val isEmpty: Boolean
        get() = venue == null && notes == null

    /**
     * In resolve, the venue is replaced whole: an occurrence venue without an address hides the
     * series address.
     */
    companion object {
        val empty = ConvocatoriaSite()

        /**
         * Construye la sede a partir de sus cinco columnas aplanadas.
         */
        fun fromColumns(
            venueName: String?,
            venueAddress: String?,
            venueLat: Double?,
            venueLng: Double?,
            notes: String?,
        ): ConvocatoriaSite {
            val name = ConvocatoriaSiteText.line(venueName)
            // A venue exists only when the normalized name is non-null, so an address or
            // coordinates without a name are dropped.
            val venue =
                name?.let {
                    // A coordinate needs both values; one that fails isValid is discarded while
                    // the venue is kept.
                    val coordinate =
                        if (venueLat != null && venueLng != null) {
                            ConvocatoriaVenue.Coordinate(latitude = venueLat, longitude = venueLng)
                        } else {
                            null
                        }
                    ConvocatoriaVenue(
                        name = name,
                        address = ConvocatoriaSiteText.line(venueAddress),
                        coordinate = coordinate?.takeIf { it.isValid },
                    )
                }
            // Notes are only trimmed, so inner line breaks survive, unlike the name and address.
            return ConvocatoriaSite(venue = venue, notes = ConvocatoriaSiteText.text(notes))
        }

        /**
         * Combina serie y ocurrencia campo a campo; el valor de la ocurrencia
         * prevalece cuando no es nulo.
         */
        fun resolve(
            series: ConvocatoriaSite?,
            occurrence: ConvocatoriaSite?,
        ): ConvocatoriaSite =
            ConvocatoriaSite(
                venue = occurrence?.venue ?: series?.venue,
                notes = occurrence?.notes ?: series?.notes,
            )
    }
}
