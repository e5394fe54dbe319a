package com.tellarex.core.backend

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Series and occurrence calls: cancelling, deletion summaries, venue and opening
// updates, following, registering and listing.
class SupabaseSyncClient(
    private val http: SupabaseHttp
) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {

    private companion object

    suspend fun cancelOccurrence(occurrenceId: String): RemoteTournamentOccurrence {
        // The configuration check runs before the request body is built, so an unconfigured client
        // fails before any id is passed to uuidParam.
        http.requireConfigured()
        val body = backendJson.encodeToString(OccurrenceIdRequest(uuidParam(occurrenceId)))
        val response = http.rpcReturning("cancel_occurrence", body)
        // kotlinx.serialization's SerializationException extends IllegalArgumentException, so a
        // response that is not valid JSON or lacks required fields is reported as InvalidResponse.
        // Errors thrown by the http calls themselves are not caught here and propagate unchanged.
        // Every decode below uses the same mapping.
        return try {
            backendJson.decodeFromString<RemoteTournamentOccurrence>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun seriesDeletionSummary(seriesId: String): SeriesDeletionSummary {
        http.requireConfigured()
        val body = backendJson.encodeToString(SeriesIdRequest(uuidParam(seriesId)))
        val response = http.rpcReturning("series_deletion_summary", body)
        return try {
            backendJson.decodeFromString<SeriesDeletionSummary>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun updateSeriesVenue(seriesId: String, site: ConvocatoriaSite) {
        http.requireConfigured()
        // One venue builder serves both the series and the occurrence update: exactly one id is
        // given and the other is null. No result is decoded, so these updates return Unit.
        http.rpc(
            "update_series_venue",
            ExplicitNullBodies.venue(seriesId = seriesId, occurrenceId = null, site = site).toString()
        )
    }

    suspend fun updateOccurrenceVenue(occurrenceId: String, site: ConvocatoriaSite) {
        http.requireConfigured()
        http.rpc(
            "update_occurrence_venue",
            ExplicitNullBodies.venue(seriesId = null, occurrenceId = occurrenceId, site = site).toString()
        )
    }

    suspend fun updateSeriesRegistrationOpening(
        seriesId: String,
        opening: ConvocatoriaRegistrationOpening
    ) {
        http.requireConfigured()
        http.rpc(
            "update_series_registration_opening",
            ExplicitNullBodies.registrationOpening(seriesId, opening).toString()
        )
    }

    suspend fun setSeriesFollow(
        seriesId: String,
        notificationsEnabled: Boolean,
        shareToken: String? = null
    ): RemoteSeriesFollow {
        http.requireConfigured()
        // A missing share token stays null rather than going through uuidParam.
        val response = http.rpcReturning(
            "follow_series",
            backendJson.encodeToString(
                FollowSeriesRequest(
                    seriesId = uuidParam(seriesId),
                    shareToken = shareToken?.let { uuidParam(it) },
                    notificationsEnabled = notificationsEnabled
                )
            )
        )
        return try {
            backendJson.decodeFromString<RemoteSeriesFollow>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun registerForOccurrence(
        occurrenceId: String,
        shareToken: String? = null
    ): RemoteOccurrenceRegistration {
        http.requireConfigured()
        val response = http.rpcReturning(
            "register_for_occurrence",
            backendJson.encodeToString(
                OccurrenceTokenRequest(
                    occurrenceId = uuidParam(occurrenceId),
                    shareToken = shareToken?.let { uuidParam(it) }
                )
            )
        )
        return try {
            backendJson.decodeFromString<RemoteOccurrenceRegistration>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun cancelRegistration(occurrenceId: String): RemoteOccurrenceRegistration {
        http.requireConfigured()
        val response = http.rpcReturning(
            "cancel_occurrence_registration",
            backendJson.encodeToString(OccurrenceIdRequest(uuidParam(occurrenceId)))
        )
        return try {
            backendJson.decodeFromString<RemoteOccurrenceRegistration>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMySeries(): List<RemoteTournamentSeries> {
        http.requireConfigured()
        // The server sorts rows newest first by created_at, and the list keeps that order. An
        // empty JSON array decodes to an empty list.
        val response = http.get("tournament_series?select=*&order=created_at.desc")
        return try {
            backendJson.decodeFromString<List<RemoteTournamentSeries>>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMyOccurrences(): List<RemoteOrganizerOccurrence> {
        http.requireConfigured()
        // The server sorts occurrences by starts_at, earliest first.
        val response = http.get("series_occurrences?select=*&order=starts_at.asc")
        return try {
            backendJson.decodeFromString<List<RemoteOrganizerOccurrence>>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

}
