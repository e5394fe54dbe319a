package com.tellarex.core.series

import java.time.DateTimeException
import java.time.ZoneId

/** Time-zone helpers for convocatoria naming. */
object ConvocatoriaZones {

    /** Prefers the occurrence zone, then the series zone, then the fallback. */
    fun naming(
        occurrenceZone: String?,
        seriesZone: String?,
        fallback: ZoneId,
    ): ZoneId = parse(occurrenceZone) ?: parse(seriesZone) ?: fallback

    /**
     * A blank or unrecognised identifier gives null instead of throwing, so naming falls through
     * to the next zone.
     */
    fun parse(identifier: String?): ZoneId? =
        identifier?.trim()?.takeIf { it.isNotEmpty() }?.let {
            try {
                ZoneId.of(it)
            } catch (e: DateTimeException) {
                null
            }
        }
}
