/*
 * Sends series and occurrence invites and reads invite lists through Supabase RPCs over the shared
 * SupabaseHttp. Each public method checks configuration first, packs its arguments into a JSON
 * object keyed by p_-prefixed names and posts it with rpcReturning. Invite calls unwrap the reply
 * with text and hand it to SeriesInviteResult.parse. List calls decode a JSON array and turn an
 * IllegalArgumentException from decoding into AuthServiceError.InvalidResponse.
 */
package com.tellarex.core.backend

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Live [SeriesInviteClient] over the Supabase `invite_to_series`,
 * `invite_to_occurrence`, `list_invite_candidates` and
 * `list_occurrence_invitee_states` RPCs.
 */
class SupabaseSeriesInviteClient(private val http: SupabaseHttp) : SeriesInviteClient {

    override suspend fun invite(seriesId: String, personId: String): SeriesInviteResult {
        // Runs before any parameters are built, so an unconfigured client fails before a request
        // is made.
        http.requireConfigured()
        val params = buildJsonObject {
            put("p_series_id", seriesId.uuidParam())
            put("p_person_id", personId.uuidParam())
        }
        // A reply that is the JSON string "ok" reaches parse as ok, without the quotes.
        return SeriesInviteResult.parse(text(http.rpcReturning("invite_to_series", params.toString())))
    }

    override suspend fun inviteToOccurrence(
        occurrenceId: String,
        personId: String,
        includeSeries: Boolean,
    ): SeriesInviteResult {
        http.requireConfigured()
        val params = buildJsonObject {
            put("p_occurrence_id", occurrenceId.uuidParam())
            put("p_person_id", personId.uuidParam())
            // Sent as a JSON boolean, unlike the two id fields, which go through uuidParam.
            put("p_include_series", includeSeries)
        }
        return SeriesInviteResult.parse(
            text(http.rpcReturning("invite_to_occurrence", params.toString())),
        )
    }

    override suspend fun listOccurrenceInviteeStates(occurrenceId: String): List<OccurrenceInviteeMark> {
        http.requireConfigured()
        val params = buildJsonObject { put("p_occurrence_id", occurrenceId.uuidParam()) }
        val rowsJson = http.rpcReturning("list_occurrence_invitee_states", params.toString())
        val rows = try {
            // The kotlinx SerializationException extends IllegalArgumentException, so malformed or
            // mismatched rows land in this catch.
            backendJson.decodeFromString(ListSerializer(OccurrenceInviteeMark.serializer()), rowsJson)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Rows for which canonicalUuid returns null for personId are dropped, so callers only see
        // marks with a usable id; listCandidates applies no such filter.
        return rows.filter { it.personId.canonicalUuid() != null }
    }

    /**
     * Reads a text RPC reply: the content of the JSON primitive when the body
     * parses as one, else the trimmed raw body.
     */
    private fun text(reply: String): String =
        runCatching { (backendJson.parseToJsonElement(reply) as JsonPrimitive).content }
            .getOrElse { reply.trim() }

    override suspend fun listCandidates(personId: String): List<InviteCandidate> {
        http.requireConfigured()
        val params = buildJsonObject { put("p_person_id", personId.uuidParam()) }
        val rowsJson = http.rpcReturning("list_invite_candidates", params.toString())
        return try {
            backendJson.decodeFromString(ListSerializer(InviteCandidate.serializer()), rowsJson)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }
}
