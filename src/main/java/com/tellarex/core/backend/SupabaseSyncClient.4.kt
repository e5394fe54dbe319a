package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer

// This file shows part 4 of 9 of the SupabaseSyncClient class. This part holds the
// series and occurrence calls that send requests to Supabase and decode the replies.
// Members used here but declared in other parts:
//   private fun isNullBody(text: String): Boolean
class SupabaseSyncClient(private val http: SupabaseHttp) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {
    private companion object

    /** Create one concrete occurrence for a series. */
    override suspend fun createOccurrence(draft: TournamentOccurrenceDraft) {
        // The configuration check runs before any encoding or request, so an unconfigured client
        // fails without network traffic.
        http.requireConfigured()
        // postRows receives a JSON array, so the single row is wrapped in a one-element list.
        val payload = listOf(SocialMapper.occurrence(draft))
        http.postRows(
            "series_occurrences",
            backendJson.encodeToString(ListSerializer(RemoteTournamentOccurrence.serializer()), payload),
            false,
        )
    }

    /** Create a future occurrence through the server-side create_future_occurrence call. */
    override suspend fun createFutureOccurrence(
        draft: TournamentOccurrenceDraft,
        scheduleRule: String,
    ): RemoteTournamentOccurrence {
        http.requireConfigured()
        val payload = FutureOccurrenceRequest(
            uuidParam(draft.seriesId),
            IsoDates.seconds(draft.startsAt),
            draft.timeZoneIdentifier,
            draft.capacity,
            scheduleRule,
        )
        val response = http.rpcReturning("create_future_occurrence", backendJson.encodeToString(FutureOccurrenceRequest.serializer(), payload))
        // A reply that fails to decode as one occurrence becomes InvalidResponse for the caller.
        return try {
            backendJson.decodeFromString(RemoteTournamentOccurrence.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /** Move a future occurrence and persist the new schedule rule. */
    override suspend fun rescheduleFutureOccurrence(
        id: String,
        startsAt: Instant,
        scheduleRule: String,
    ): RemoteTournamentOccurrence {
        http.requireConfigured()
        val payload = RescheduleFutureOccurrenceRequest(
            uuidParam(id),
            IsoDates.seconds(startsAt),
            scheduleRule,
        )
        val response = http.rpcReturning("reschedule_future_occurrence", backendJson.encodeToString(RescheduleFutureOccurrenceRequest.serializer(), payload))
        // Same mapping as the create call: any undecodable reply becomes InvalidResponse.
        return try {
            backendJson.decodeFromString(RemoteTournamentOccurrence.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /** Edit a series' name, schedule rule, capacity and start time. */
    override suspend fun updateSeriesSettings(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
    ) {
        http.requireConfigured()
        // This call returns nothing to the caller, so any reply body is not decoded here.
        http.rpc(
            "update_series_settings",
            backendJson.encodeToString(
                UpdateSeriesSettingsRequest.serializer(),
                UpdateSeriesSettingsRequest(
                    uuidParam(seriesId), title, scheduleRule, clearScheduleRule,
                    capacity, hour, minute,
                ),
            ),
        )
    }

    /** Patch only this occurrence's own fields. */
    suspend fun updateOccurrenceSettings(
        occurrenceId: String,
        title: String?,
        startsAt: Instant?,
        capacity: Int?,
        demoteOverflow: Boolean = false,
    ): RemoteTournamentOccurrence {
        http.requireConfigured()
        // A false demoteOverflow is sent as null, so the request carries true or null and never
        // false.
        val payload = UpdateOccurrenceSettingsRequest(
            uuidParam(occurrenceId),
            title,
            startsAt?.let { IsoDates.seconds(it) },
            capacity,
            demoteOverflow.takeIf { it },
        )
        val response = http.rpcReturning("update_occurrence_settings", backendJson.encodeToString(UpdateOccurrenceSettingsRequest.serializer(), payload))
        // Serialization failures in kotlinx derive from IllegalArgumentException, so a malformed
        // or mismatched reply surfaces as InvalidResponse rather than a serializer exception.
        return try {
            backendJson.decodeFromString(RemoteTournamentOccurrence.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /** Same settings update, but returns a report of the changes. */
    override suspend fun updateSeriesSettingsReport(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
        weekday: Int?,
    ): SeriesSettingsReport {
        http.requireConfigured()
        // Unlike updateSeriesSettings, this request also carries weekday.
        val response = http.rpcReturning(
            "update_series_settings_report",
            backendJson.encodeToString(
                UpdateSeriesSettingsReportRequest.serializer(),
                UpdateSeriesSettingsReportRequest(
                    uuidParam(seriesId),
                    title,
                    scheduleRule,
                    clearScheduleRule,
                    capacity,
                    hour,
                    minute,
                    weekday,
                ),
            ),
        )
        // A null-like body is not decoded; it yields a default SeriesSettingsReport instead of an
        // InvalidResponse error.
        return if (isNullBody(response)) {
            SeriesSettingsReport()
        } else {
            try {
                backendJson.decodeFromString(SeriesSettingsReport.serializer(), response)
            } catch (e: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
        }
    }

    /** Preview the demotions that a new capacity would cause for an occurrence. */
    override suspend fun previewOccurrenceCapacity(
        occurrenceId: String,
        capacity: Int,
    ): List<RemoteCapacityDemotion> {
        http.requireConfigured()
        val response = http.rpcReturning(
            "preview_occurrence_capacity",
            backendJson.encodeToString(
                PreviewOccurrenceCapacityRequest.serializer(),
                PreviewOccurrenceCapacityRequest(uuidParam(occurrenceId), capacity),
            ),
        )
        // The reply must decode as a JSON array; an empty array gives an empty list, while
        // anything else, including a null body, becomes InvalidResponse.
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteCapacityDemotion.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }
}
