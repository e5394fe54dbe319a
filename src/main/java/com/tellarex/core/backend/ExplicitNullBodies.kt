/*
 * Builds JSON argument objects for RPC calls, where an absent value is sent as an explicit JSON
 * null instead of being left out. Each function maps its inputs to p_-prefixed keys, passes ids
 * through uuidParam and returns a new JsonObject, sharing no state.
 */
package com.tellarex.core.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Cuerpos de RPC que mandan sus nulos EXPLÍCITOS.
 */
object ExplicitNullBodies {

    fun occurrenceFaces(occurrenceId: String, shareToken: String?): JsonObject = buildJsonObject {
        put("p_occurrence_id", uuidParam(occurrenceId))
        // Nulo aquí NO es omitir: p_share_token se manda a null.
        put("p_share_token", shareToken?.let { uuidParam(it) })
    }

    /**
     * Ids are converted in list order; an empty list gives an empty array, not a missing key.
     */
    fun occurrenceOrganizers(occurrenceIds: List<String>, shareToken: String?): JsonObject = buildJsonObject {
        putJsonArray("p_occurrence_ids") { occurrenceIds.forEach { add(JsonPrimitive(uuidParam(it))) } }
        put("p_share_token", shareToken?.let { uuidParam(it) })
    }

    /**
     * Only the two ids are dropped when null; a null site.venue sends all four venue keys as null.
     */
    fun venue(seriesId: String?, occurrenceId: String?, site: ConvocatoriaSite): JsonObject = buildJsonObject {
        seriesId?.let { put("p_series_id", uuidParam(it)) }
        occurrenceId?.let { put("p_occurrence_id", uuidParam(it)) }
        // El sitio va APLANADO en parámetros sueltos.
        put("p_venue_name", site.venue?.name)
        put("p_venue_address", site.venue?.address)
        // These are both null or both set, since they come from the same coordinate.
        put("p_venue_lat", site.venue?.coordinate?.latitude)
        put("p_venue_lng", site.venue?.coordinate?.longitude)
        put("p_notes", site.notes)
    }

    fun registrationOpening(seriesId: String, opening: ConvocatoriaRegistrationOpening?): JsonObject =
        buildJsonObject {
            // Sin apertura, p_days_before y p_time van explícitos a null.
            put("p_series_id", uuidParam(seriesId))
            put("p_days_before", opening?.daysBefore)
            put("p_time", opening?.timeParameter)
        }
}
