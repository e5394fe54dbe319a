/*
 * Publishes live snapshots to the backend and reads them back through two RPC calls, encoding
 * request bodies with backendJson and decoding replies into snapshot types. Both paths check
 * configuration first, refuse any snapshot whose schema differs from the current one, and turn
 * undecodable replies into InvalidResponse. Failed replies go through liveError, which maps
 * PostgREST codes and HTTP statuses to domain errors.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.HttpReply
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.SupabaseHttp
import com.tellarex.core.backend.backendJson
import com.tellarex.core.backend.postgrestErrorBody
import com.tellarex.core.backend.uuidParam

/**
 * Publishes and fetches live snapshots through the RPC calls of [SupabaseHttp]. Only schema 1
 * snapshots are accepted; any other schema, sent or received, fails with
 * [LiveFollowingError.UnsupportedSchema].
 */
class SupabaseLiveFollowingClient(private val http: SupabaseHttp) : LiveFollowingClient {

    override suspend fun publish(snapshot: LiveSnapshot): LivePublishOutcome {
        http.requireConfigured()
        // The schema is checked before encoding, so an unsupported snapshot never reaches the
        // network.
        if (snapshot.schema != LiveSnapshot.CURRENT_SCHEMA) throw LiveFollowingError.UnsupportedSchema(snapshot.schema)
        val body = backendJson.encodeToString(
            PublishLiveSnapshotRequest.serializer(),
            PublishLiveSnapshotRequest(
                pOccurrenceId = snapshot.occurrenceId,
                pVersion = snapshot.version,
                pPayload = snapshot,
            ),
        )
        // liveError is passed in so that a failed reply is turned into the matching live-following
        // error.
        val raw = http.rpcReturning("publish_live_snapshot", body, ::liveError)
        val decoded = try {
            backendJson.decodeFromString(LiveSnapshotPublishResult.serializer(), raw)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        if (decoded.snapshot.schema != LiveSnapshot.CURRENT_SCHEMA) {
            // The stored snapshot uses a schema this client does not understand.
            throw LiveFollowingError.UnsupportedSchema(decoded.snapshot.schema)
        }
        // In both outcomes the snapshot comes from the reply, so when applied is false the caller
        // receives the stored snapshot instead of the one it sent.
        return if (decoded.applied) LivePublishOutcome.Applied(decoded.snapshot)
        else LivePublishOutcome.Superseded(decoded.snapshot)
    }

    override suspend fun fetch(occurrenceId: String, shareToken: String?): LiveSnapshot? {
        http.requireConfigured()
        val body = backendJson.encodeToString(
            GetLiveSnapshotRequest.serializer(),
            GetLiveSnapshotRequest(
                pOccurrenceId = uuidParam(occurrenceId),
                pShareToken = shareToken?.let(::uuidParam),
            ),
        )
        val raw = http.rpcReturning("get_live_snapshot", body, ::liveError)
        // Trimming lets an empty or whitespace-padded JSON null body count as no snapshot.
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed == "null") return null  // no snapshot available
        val decoded = try {
            backendJson.decodeFromString(LiveSnapshot.serializer(), raw)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        if (decoded.schema != LiveSnapshot.CURRENT_SCHEMA) {
            // An unsupported schema is an error, never a snapshot to show.
            throw LiveFollowingError.UnsupportedSchema(decoded.schema)
        }
        return decoded
    }

    companion object {
        /**
         * Maps a failed RPC reply to the matching live-following error.
         */
        internal fun liveError(reply: HttpReply): Exception {
            val pgrst = postgrestErrorBody(reply.text)
            // PostgREST codes are checked before HTTP status, so a 401 reply carrying code 42501
            // becomes NotOrganizer, not SessionExpired.
            if (pgrst?.code == "PGRST202") return SocialSyncError.FeatureNotDeployed
            if (pgrst?.code == "42501") return LiveFollowingError.NotOrganizer
            if (reply.code == 401) return AuthServiceError.SessionExpired
            if (reply.code == 403) return LiveFollowingError.NotOrganizer

            val message = pgrst?.message ?: reply.text
            // If the parsed message is empty, the raw reply text is used instead.
            return AuthServiceError.Server(message.takeIf { it.isNotEmpty() } ?: reply.text)
        }
    }
}
