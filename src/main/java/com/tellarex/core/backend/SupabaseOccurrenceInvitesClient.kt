/*
 * Each call builds a JSON body of p_-prefixed parameters and sends it as one RPC through decode.
 * That function checks configuration, posts the body and decodes the reply with the serializer the
 * call needs. Ids go through uuidParam, so the server receives canonical uppercase UUID text; any
 * value that is not a UUID is passed on unchanged. Series calls build their bodies with series,
 * which puts p_series_id first and lets the caller add fields. Occurrence calls use occurrence.
 */
package com.tellarex.core.backend

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Live [OccurrenceInvitesClient]: occurrence invites, the series' follow policy, its priority group and
 * invite settings, one Supabase RPC per call.
 */
class SupabaseOccurrenceInvitesClient(private val http: SupabaseHttp) : OccurrenceInvitesClient {

    override suspend fun list(occurrenceId: String): List<RemoteOccurrenceInvite> =
        decode("list_occurrence_invites", occurrence(occurrenceId), ListSerializer(RemoteOccurrenceInvite.serializer()))

    /**
     * Takes no parameters, so the body is an empty JSON object, {}.
     */
    override suspend fun listMine(): List<RemoteMyOccurrenceInvite> =
        decode("list_my_occurrence_invites", JsonObject(emptyMap()), ListSerializer(RemoteMyOccurrenceInvite.serializer()))

    /**
     * The policy goes over the wire as its rawValue string.
     */
    override suspend fun setFollowPolicy(seriesId: String, policy: SeriesFollowPolicy): Boolean =
        decode("set_series_follow_policy", series(seriesId) { put("p_policy", policy.rawValue) }, Boolean.serializer())

    override suspend fun priorityPeople(seriesId: String): List<RemoteSeriesPriorityPerson> =
        decode("list_series_priority_people", series(seriesId) {}, ListSerializer(RemoteSeriesPriorityPerson.serializer()))

    override suspend fun setPriorityMember(seriesId: String, personId: String, member: Boolean): Boolean =
        decode(
            "set_series_priority_member",
            series(seriesId) {
                // The person id is canonicalised like the series id, so the same person matches
                // whatever case or spacing the caller passed.
                put("p_person_id", uuidParam(personId))
                put("p_member", member)
            },
            Boolean.serializer(),
        )

    override suspend fun setPriority(seriesId: String, enabled: Boolean): Boolean =
        decode("set_series_priority", series(seriesId) { put("p_enabled", enabled) }, Boolean.serializer())

    override suspend fun setInvitesOrganizerOnly(seriesId: String, value: Boolean): Boolean =
        decode("set_series_invites_organizer_only", series(seriesId) { put("p_value", value) }, Boolean.serializer())

    /** Null when the series can't be seen with this token (a null reply). */
    override suspend fun followAccess(seriesId: String, shareToken: String?): RemoteSeriesFollowAccess? =
        decode(
            "series_follow_access",
            // A missing token is sent as an explicit null.
            series(seriesId) { put("p_share_token", shareToken?.let(::uuidParam)) },
            RemoteSeriesFollowAccess.serializer().nullable,
        )

    override suspend fun decline(occurrenceId: String): OccurrenceInviteDeclineResult {
        // The reply is read as a bare JSON primitive, and content gives its text without quotes.
        // An object or array reply fails decoding and becomes InvalidResponse.
        val raw = decode("decline_occurrence_invite", occurrence(occurrenceId), JsonPrimitive.serializer())
        // An unknown outcome fails closed.
        return OccurrenceInviteDeclineResult.parse(raw.content) ?: throw AuthServiceError.InvalidResponse
    }

    private fun occurrence(id: String): JsonObject = buildJsonObject { put("p_occurrence_id", uuidParam(id)) }

    /**
     * p_series_id is written before more runs, so a builder that puts the same key again replaces
     * it.
     */
    private fun series(id: String, more: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("p_series_id", uuidParam(id))
            more()
        }

    /** One RPC whose reply is decoded with [serializer]; an unreadable reply is [AuthServiceError.InvalidResponse]. */
    private suspend fun <T> decode(function: String, body: JsonObject, serializer: KSerializer<T>): T {
        // Checked before anything is sent, so an unconfigured backend makes no network request.
        http.requireConfigured()
        // A failure inside rpcReturning is outside the try below and reaches the caller as it was
        // thrown.
        val response = http.rpcReturning(function, body.toString())
        return try {
            // kotlinx's SerializationException extends IllegalArgumentException, so malformed JSON
            // and a reply of the wrong shape both end up in the catch.
            backendJson.decodeFromString(serializer, response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }
}
