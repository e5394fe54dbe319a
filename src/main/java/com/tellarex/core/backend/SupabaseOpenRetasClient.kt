/*
 * Turns each Open Retas board operation into a JSON body of p_-prefixed parameters and sends it to
 * a named Supabase RPC through the shared SupabaseHttp. Each public method first calls
 * requireConfigured. The reply is then handled in one of three ways: decoded into a list or an
 * object, reduced to a single text value by text, or not read at all by the setters. Reply
 * decoding failures are rethrown as AuthServiceError.InvalidResponse, so callers never see
 * serialization exceptions.
 */
package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Open Retas board read/manage surface over Supabase RPCs.
 */
class SupabaseOpenRetasClient(private val http: SupabaseHttp) : OpenRetasClient {

    override suspend fun listOpenOccurrences(
        from: Instant,
        to: Instant,
        latitude: Double?,
        longitude: Double?,
    ): List<RemoteOpenOccurrence> {
        http.requireConfigured()
        val body = buildJsonObject {
            put("p_from", IsoDates.seconds(from))
            put("p_to", IsoDates.seconds(to))
            // Null coordinates are left out of the body rather than written as JSON null, so the
            // RPC receives no p_lat or p_lng key at all.
            latitude?.let { put("p_lat", it) }
            longitude?.let { put("p_lng", it) }
        }.toString()
        val raw = http.rpcReturning("list_open_occurrences", body)
        // kotlinx.serialization failures extend IllegalArgumentException, so this catch turns a
        // malformed or mismatched reply into InvalidResponse.
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOpenOccurrence.serializer()), raw)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    override suspend fun listOpenFaces(occurrenceId: String): List<RemoteOpenOccurrenceFace> {
        http.requireConfigured()
        val raw = http.rpcReturning("list_open_occurrence_faces", occurrence(occurrenceId))
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOpenOccurrenceFace.serializer()), raw)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /**
     * The reply is passed to text, so a JSON string reply comes back unquoted.
     */
    override suspend fun requestSpot(occurrenceId: String): String {
        http.requireConfigured()
        val raw = http.rpcReturning("request_open_spot", occurrence(occurrenceId))
        return text(raw)
    }

    override suspend fun cancelRequest(occurrenceId: String): String {
        http.requireConfigured()
        val raw = http.rpcReturning("cancel_open_request", occurrence(occurrenceId))
        return text(raw)
    }

    override suspend fun setOpen(occurrenceId: String, open: Boolean, entryMode: String?, courtCost: String?) {
        http.requireConfigured()
        val body = buildJsonObject {
            put("p_occurrence_id", uuidParam(occurrenceId))
            put("p_open", open)
            // entryMode and courtCost are only added when non-null, so a null argument is absent
            // from the body, not sent as null.
            entryMode?.let { put("p_entry_mode", it) }
            courtCost?.let { put("p_court_cost", it) }
        }.toString()
        // rpc is used instead of rpcReturning because this call returns nothing to the caller.
        http.rpc("set_occurrence_open", body)
    }

    override suspend fun listRequests(occurrenceId: String): List<RemoteOpenRequest> {
        http.requireConfigured()
        val raw = http.rpcReturning("list_open_requests", occurrence(occurrenceId))
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOpenRequest.serializer()), raw)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    override suspend fun respond(registrationId: String, accept: Boolean): String {
        http.requireConfigured()
        val body =
            buildJsonObject {
                put("p_registration_id", uuidParam(registrationId))
                put("p_accept", accept)
            }.toString()
        val raw = http.rpcReturning("respond_open_request", body)
        return text(raw)
    }

    override suspend fun seriesOpenState(seriesId: String): RemoteSeriesOpenState? {
        http.requireConfigured()
        val body = buildJsonObject { put("p_series_id", uuidParam(seriesId)) }.toString()
        val raw = http.rpcReturning("series_open_state", body)
        // Tolerate a bare object, an empty body, or an array (its first element is used).
        val element =
            try {
                // A blank reply is replaced with "null" before parsing, so an empty body returns
                // null instead of failing as invalid JSON.
                backendJson.parseToJsonElement(raw.ifBlank { "null" })
            } catch (_: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
        val obj =
            when (element) {
                is JsonNull -> return null
                is JsonArray -> element.firstOrNull() ?: return null
                else -> element
            }
        return try {
            // A primitive reply such as a bare number reaches this point and fails to decode,
            // which raises InvalidResponse.
            backendJson.decodeFromJsonElement(RemoteSeriesOpenState.serializer(), obj)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    override suspend fun setSeriesOpen(seriesId: String, open: Boolean, entryMode: String?, courtCost: String?) {
        http.requireConfigured()
        val body =
            buildJsonObject {
                put("p_series_id", uuidParam(seriesId))
                put("p_open", open)
                entryMode?.let { put("p_entry_mode", it) }
                courtCost?.let { put("p_court_cost", it) }
            }.toString()
        http.rpc("set_series_open", body)
    }

    /** A `{ p_occurrence_id }` body shared by the occurrence‑scoped RPCs. */
    private fun occurrence(id: String): String =
        buildJsonObject { put("p_occurrence_id", uuidParam(id)) }.toString()

    /** Returns the RPC's single text value, or the trimmed raw reply if it isn't a JSON primitive. */
    private fun text(raw: String): String {
        // runCatching absorbs both parse errors and the failed cast when the reply is an object or
        // array. For example, "\"accepted\"" gives accepted, while {"a":1} falls back to the
        // trimmed raw text. A JSON null is a JsonPrimitive whose content is the string "null".
        val asJson =
            runCatching {
                (backendJson.parseToJsonElement(raw) as JsonPrimitive).content
            }
        return if (asJson.isSuccess) asJson.getOrThrow() else raw.trim()
    }
}
