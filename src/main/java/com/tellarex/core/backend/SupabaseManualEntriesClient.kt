/*
 * Implements ManualEntriesClient as remote procedure calls over SupabaseHttp; each method checks
 * that the HTTP layer is configured before it calls the named procedure.
 */
package com.tellarex.core.backend

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Lists the caller's manual entries and leaves one. */
internal class SupabaseManualEntriesClient(private val http: SupabaseHttp) : ManualEntriesClient {
    override suspend fun listMine(): List<RemoteMyManualEntry> {
        http.requireConfigured()
        val response = http.rpcReturning("list_my_manual_entries", "{}")
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteMyManualEntry.serializer()), response)
        } catch (e: IllegalArgumentException) {
            // A body that cannot be decoded as a list of RemoteMyManualEntry is reported as
            // InvalidResponse instead of a serialization exception.
            throw AuthServiceError.InvalidResponse
        }
    }

    override suspend fun leave(occurrenceId: String) {
        http.requireConfigured()
        http.rpc("leave_manual_entry", buildJsonObject { put("p_occurrence_id", uuidParam(occurrenceId)) }.toString())
    }
}
