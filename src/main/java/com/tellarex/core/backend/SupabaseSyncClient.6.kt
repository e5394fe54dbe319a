package com.tellarex.core.backend

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

// This file shows part 6 of 9 of the SupabaseSyncClient class. This part holds the
// suspending calls that read and delete remote occurrence, registration, series and
// roster rows through the Supabase HTTP layer and decode their JSON bodies.
// Members used here but declared in other parts:
//   private fun isNullBody(text: String): Boolean
public class SupabaseSyncClient(
    private val config: BackendConfig,
    private val sessionStore: BackendSessionStore,
    private val transport: BackendHttpTransport,
    private val tokenRefresher: OnePadelTokenRefresher = OnePadelTokenRefresher.unconfigured(config, transport),
) : OnePadelCircleSeriesClient,
    OnePadelPushDeviceClient {
    private val http = SupabaseHttp(config, sessionStore, transport, tokenRefresher)

    private companion object

    suspend fun fetchMyRegistrations(): List<RemoteOccurrenceRegistration> {
        // This check runs before any request is built, so an unconfigured client fails without
        // touching the network.
        http.requireConfigured()
        // Newest registrations come first, because they are ordered by created_at descending.
        val bytes = http.get("occurrence_registrations?select=*&order=created_at.desc")
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceRegistration.serializer()), bytes)
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization's SerializationException is an IllegalArgumentException, so
            // malformed or mismatched JSON surfaces as InvalidResponse rather than a serialization
            // error.
            throw AuthServiceError.InvalidResponse
        }
    }

    // RPC get_occurrence; null when the server answers with a null body.
    suspend fun fetchOccurrence(
        id: String,
        shareToken: String? = null,
    ): OccurrenceDetail? {
        http.requireConfigured()
        val body =
            backendJson.encodeToString(
                OccurrenceTokenRequest.serializer(),
                OccurrenceTokenRequest(occurrenceId = uuidParam(id), shareToken = shareToken?.let(::uuidParam)),
            )
        val bytes = http.rpcReturning("get_occurrence", body)
        // A null body is answered before decoding, so the caller gets null rather than
        // InvalidResponse.
        if (isNullBody(bytes)) return null
        return try {
            backendJson.decodeFromString(OccurrenceDetail.serializer().nullable, bytes)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // The signed-in player's registration for one occurrence; null when there is none.
    suspend fun fetchMyRegistration(occurrenceId: String): RemoteOccurrenceRegistration? {
        http.requireConfigured()
        val query = "occurrence_registrations?occurrence_id=eq.${uuidParam(occurrenceId)}&select=*"
        val bytes = http.get(query)
        return try {
            // An empty array gives null. The query has no order, so if several rows match, which
            // one comes first is up to the server.
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceRegistration.serializer()), bytes).firstOrNull()
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMySeriesFollows(): List<RemoteSeriesFollow> {
        http.requireConfigured()
        val bytes = http.get("series_follows?select=*")
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteSeriesFollow.serializer()), bytes)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun unfollowSeries(seriesId: String) {
        http.requireConfigured()
        // The filter names only the series; no player id is sent in the query.
        http.delete("series_follows?series_id=eq.${uuidParam(seriesId)}")
    }

    // The series view (list_series_occurrences) with include_past off, optionally
    // reached through a share token; null when the server answers with a null body.
    suspend fun fetchSeriesOccurrences(
        seriesId: String,
        shareToken: String? = null,
    ): SeriesOccurrencesFeed? {
        http.requireConfigured()
        val body =
            backendJson.encodeToString(
                ListSeriesOccurrencesRequest.serializer(),
                ListSeriesOccurrencesRequest(
                    seriesId = uuidParam(seriesId),
                    shareToken = shareToken?.let(::uuidParam),
                    includePast = false,
                ),
            )
        val bytes = http.rpcReturning("list_series_occurrences", body)
        // A null body returns null before decoding, the same way as in fetchOccurrence.
        if (isNullBody(bytes)) return null
        return try {
            backendJson.decodeFromString(SeriesOccurrencesFeed.serializer().nullable, bytes)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // The same series view, but with include_past on and no share token.
    suspend fun fetchPastSeriesOccurrences(seriesId: String): SeriesOccurrencesFeed? {
        http.requireConfigured()
        val body =
            backendJson.encodeToString(
                ListSeriesOccurrencesRequest.serializer(),
                ListSeriesOccurrencesRequest(
                    seriesId = uuidParam(seriesId),
                    shareToken = null,
                    includePast = true,
                ),
            )
        val bytes = http.rpcReturning("list_series_occurrences", body)
        if (isNullBody(bytes)) return null
        return try {
            backendJson.decodeFromString(SeriesOccurrencesFeed.serializer().nullable, bytes)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun deleteOccurrence(id: String) {
        http.requireConfigured()
        // This goes through deleteOwnedRows rather than the plain delete that unfollowSeries uses.
        http.deleteOwnedRows("series_occurrences?id=eq.${uuidParam(id)}")
    }

    suspend fun deleteSeries(id: String) {
        http.requireConfigured()
        http.deleteOwnedRows("tournament_series?id=eq.${uuidParam(id)}")
    }

    // The roster of one occurrence, read through the list_occurrence_roster RPC.
    suspend fun fetchOccurrenceRoster(occurrenceId: String): List<RemoteOccurrenceRosterEntry> {
        http.requireConfigured()
        val body = backendJson.encodeToString(OccurrenceIdRequest.serializer(), OccurrenceIdRequest(uuidParam(occurrenceId)))
        val bytes = http.rpcReturning("list_occurrence_roster", body)
        // There is no null-body check here, so a null answer fails to decode as a list and throws
        // InvalidResponse instead of returning an empty roster.
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceRosterEntry.serializer()), bytes)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

}
