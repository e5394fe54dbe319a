package com.tellarex.core.backend

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Cliente REST de Supabase (PostgREST, RPC y Storage) construido sobre [SupabaseHttp].
 */
@Suppress("TooManyFunctions")
class SupabaseSyncClient(
    private val http: SupabaseHttp
) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {

    private companion object

    /**
     * Borra del bucket `avatars` los objetos con esos prefijos. Un 400 o 404 no se trata como error.
     */
    private suspend fun removeAvatarObjects(paths: List<String>) {
        val body = buildJsonObject {
            put("prefixes", JsonArray(paths.map { JsonPrimitive(it) }))
        }.toString()
        val reply = http.executeAuthorized(
            http.request("/storage/v1/object/avatars").delete(jsonBody(body))
        )
        // Storage answers 400 or 404 when the objects are already gone, so a repeated removal
        // still succeeds; any other failure surfaces as a PostgREST error.
        if (!reply.isSuccess && reply.code != 400 && reply.code != 404) {
            throw postgrestError(reply)
        }
    }

    suspend fun fetchOccurrenceFaces(occurrenceId: String, shareToken: String): List<RemoteOccurrenceFace> {
        http.requireConfigured()
        val response = http.rpcReturning(
            "list_occurrence_faces",
            ExplicitNullBodies.occurrenceFaces(occurrenceId, shareToken).toString()
        )
        return try {
            // A JSON shape mismatch from kotlinx.serialization is an IllegalArgumentException. It
            // is rethrown as InvalidResponse, and the original cause is dropped.
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceFace.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchSeriesResults(occurrenceId: String, shareToken: String): List<OccurrenceTournamentResult> {
        http.requireConfigured()
        // This sends the same occurrence-plus-share-token body that `list_occurrence_faces`
        // receives.
        val response = http.rpcReturning(
            "list_series_results",
            ExplicitNullBodies.occurrenceFaces(occurrenceId, shareToken).toString()
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(OccurrenceTournamentResult.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchOccurrenceFacesPreview(occurrenceIds: List<String>): List<RemoteOccurrenceFace> {
        // Configuration is checked before the empty-list shortcut, so an unconfigured client
        // throws even when there are no ids.
        http.requireConfigured()
        // An empty id list returns without any network call.
        if (occurrenceIds.isEmpty()) return emptyList()
        // Only the first 50 ids are sent: with 70 ids, the last 20 get no faces in the result.
        val response = http.rpcReturning(
            "list_occurrences_faces_preview",
            backendJson.encodeToString(
                OccurrenceIdsRequest.serializer(),
                OccurrenceIdsRequest(occurrenceIds.take(50).map { it.uuidParam() })
            )
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceFace.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchOccurrenceOrganizers(
        occurrenceIds: List<String>,
        shareToken: String?
    ): List<RemoteOccurrenceOrganizer> {
        http.requireConfigured()
        if (occurrenceIds.isEmpty()) return emptyList()
        // The same 50-id cap applies here. A null share token is kept as an explicit null in the
        // body.
        val response = http.rpcReturning(
            "list_occurrences_organizers",
            ExplicitNullBodies.occurrenceOrganizers(occurrenceIds.take(50), shareToken).toString()
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceOrganizer.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /**
     * Series de las ocurrencias dadas (como mucho las 500 primeras) vía el RPC `occurrence_series`.
     */
    override suspend fun fetchOccurrenceSeries(occurrenceIds: List<String>): List<RemoteOccurrenceSeries> {
        http.requireConfigured()
        if (occurrenceIds.isEmpty()) return emptyList()
        // The cap here is 500 ids. The rest are silently dropped, not fetched in a second call.
        val response = http.rpcReturning(
            "occurrence_series",
            backendJson.encodeToString(
                OccurrenceIdsRequest.serializer(),
                OccurrenceIdsRequest(occurrenceIds.take(500).map { it.uuidParam() })
            )
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceSeries.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /**
     * Series del propio usuario vía el RPC `my_series_occurrences`.
     */
    override suspend fun fetchMySeriesOccurrences(): List<RemoteOccurrenceSeries> {
        http.requireConfigured()
        // The RPC takes no arguments, so the body is an empty JSON object.
        val response = http.rpcReturning("my_series_occurrences", "{}")
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceSeries.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun createSeries(draft: TournamentSeriesDraft, organizerUserId: String) {
        http.requireConfigured()
        // One row is wrapped in a list, and no representation is requested, so nothing is decoded.
        http.postRows(
            table = "tournament_series",
            jsonBody = backendJson.encodeToString(
                ListSerializer(RemoteTournamentSeries.serializer()),
                listOf(SocialMapper.series(draft, organizerUserId))
            ),
            returnRepresentation = false
        )
    }

}
