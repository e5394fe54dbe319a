package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Sends the backend RPC requests as JSON through the HTTP helper and decodes the replies.
class SupabaseSyncClient(
    private val http: SupabaseHttp
) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {

    private companion object

    suspend fun fetchMyTournament(occurrenceId: String): OccurrenceTournamentResult? {
        // Every call checks configuration before building the body, so an unconfigured client
        // fails without sending anything.
        http.requireConfigured()
        val body = backendJson.encodeToString(
            OccurrenceIdRequest.serializer(),
            OccurrenceIdRequest(occurrenceId = occurrenceId.uuidParam())
        )
        val response = http.rpcReturning("get_my_tournament_by_occurrence", body)
        // A null reply body returns null here before decoding, so only a reply that is present but
        // undecodable becomes InvalidResponse.
        if (isNullBody(response)) return null
        return try {
            backendJson.decodeFromString(OccurrenceTournamentResult.serializer().nullable, response)
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization's SerializationException extends IllegalArgumentException, so
            // this catch covers malformed JSON and shape mismatches alike; callers only ever see
            // InvalidResponse, with the cause dropped.
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun addManualEntry(
        occurrenceId: String,
        displayName: String,
        personId: PersonID?
    ): RemoteOccurrenceManualEntry {
        http.requireConfigured()
        // personId is optional: when it is absent the request carries null, and only a present id
        // goes through uuidParam.
        val body = backendJson.encodeToString(
            AddManualEntryRequest.serializer(),
            AddManualEntryRequest(
                occurrenceId = occurrenceId.uuidParam(),
                displayName = displayName,
                personId = personId?.rawValue?.uuidParam()
            )
        )
        val response = http.rpcReturning("add_occurrence_manual_entry", body)
        return try {
            backendJson.decodeFromString(RemoteOccurrenceManualEntry.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun removeManualEntry(entryId: String) {
        http.requireConfigured()
        // Uses rpc rather than rpcReturning, so no reply is decoded and InvalidResponse cannot
        // arise from this call.
        http.rpc(
            "remove_occurrence_manual_entry",
            backendJson.encodeToString(
                EntryIdRequest.serializer(),
                EntryIdRequest(entryId = entryId.uuidParam())
            )
        )
    }

    suspend fun removeRegistration(registrationId: String) {
        http.requireConfigured()
        // The body is built by hand, so the key must match the RPC's parameter name exactly.
        http.rpc(
            "remove_occurrence_registration",
            buildJsonObject { put("p_registration_id", registrationId.uuidParam()) }.toString()
        )
    }

    suspend fun fetchOccurrenceNameConflicts(occurrenceId: String): List<RemoteOccurrenceNameConflict> {
        http.requireConfigured()
        val body = backendJson.encodeToString(
            OccurrenceIdRequest.serializer(),
            OccurrenceIdRequest(occurrenceId = occurrenceId.uuidParam())
        )
        val response = http.rpcReturning("list_occurrence_name_conflicts", body)
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceNameConflict.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMyNameConflicts(): List<RemoteMyNameConflict> {
        http.requireConfigured()
        // This RPC takes no arguments, so the body is an empty JSON object.
        val response = http.rpcReturning("list_my_name_conflicts", "{}")
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteMyNameConflict.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun mergeManualEntry(entryId: String) {
        http.requireConfigured()
        http.rpc(
            "merge_occurrence_manual_entry",
            backendJson.encodeToString(
                EntryIdRequest.serializer(),
                EntryIdRequest(entryId = entryId.uuidParam())
            )
        )
    }

    suspend fun renameManualEntry(
        entryId: String,
        displayName: String
    ): RemoteOccurrenceManualEntry {
        http.requireConfigured()
        val body = backendJson.encodeToString(
            RenameManualEntryRequest.serializer(),
            RenameManualEntryRequest(entryId = entryId.uuidParam(), displayName = displayName)
        )
        val response = http.rpcReturning("rename_occurrence_manual_entry", body)
        return try {
            backendJson.decodeFromString(RemoteOccurrenceManualEntry.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun markHomonyms(occurrenceId: String, nameKey: String) {
        http.requireConfigured()
        http.rpc(
            "mark_occurrence_homonyms",
            backendJson.encodeToString(
                MarkHomonymsRequest.serializer(),
                MarkHomonymsRequest(occurrenceId = occurrenceId.uuidParam(), nameKey = nameKey)
            )
        )
    }

    suspend fun fetchGuestResult(token: String): GuestResultPage? {
        http.requireConfigured()
        val body = backendJson.encodeToString(
            ShareTokenRequest.serializer(),
            ShareTokenRequest(token = token.uuidParam())
        )
        val response = http.rpcReturning("get_guest_result", body)
        // As in fetchMyTournament, a null body means no result page rather than an error.
        if (isNullBody(response)) return null
        return GuestResultPage.fromJson(parseOrInvalid(response))
    }

    suspend fun claimGuestResult(token: String, playerName: String): GuestResultClaim {
        http.requireConfigured()
        val body = backendJson.encodeToString(
            ClaimGuestResultRequest.serializer(),
            ClaimGuestResultRequest(token = token.uuidParam(), playerName = playerName)
        )
        val response = http.rpcReturning("claim_guest_result", body)
        // Unlike fetchGuestResult, there is no null check here; the reply is always handed to
        // parseOrInvalid as is.
        return GuestResultClaim.fromJson(parseOrInvalid(response))
    }

}
