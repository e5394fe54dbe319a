package com.tellarex.core.live

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.HttpReply
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.SupabaseHttp
import com.tellarex.core.backend.backendJson
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.backend.postgrestErrorBody
import com.tellarex.core.backend.uuidParam
import com.tellarex.watchlink.LiveTimer
import java.io.IOException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * [LiveTimerClient] backed by the live timer RPCs:
 *
 * - `live_server_now` — server clock in epoch ms.
 * - `live_timer_change` — applies a timer change and returns the resulting [LiveTimer].
 * - `my_person_id` — the caller's person id, or `null`.
 * - `live_watch_token` — the watch token for an occurrence, or `null`.
 *
 * All transport goes through [SupabaseHttp.rpcReturning]. Errors come back as PostgREST errors
 * and are mapped here: `42501` → not-organizer, `PGRST202` → feature-not-deployed, and a `P0001`
 * message → a [LiveTimerError] when it names one.
 */
class SupabaseLiveTimerClient(private val http: SupabaseHttp) : LiveTimerClient {

    override suspend fun serverNow(): Long {
        // This runs outside network, so a configuration failure is never reported as a Network
        // error.
        http.requireConfigured()
        val response = network {
            http.rpcReturning("live_server_now", json = "{}", mapError = ::timerError)
        }
        return try {
            parseMillis(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    override suspend fun change(request: LiveTimerChange): LiveTimer {
        http.requireConfigured()
        val body = LiveTimerChangeRequest(
            pOccurrenceId = uuidParam(request.occurrenceId),
            pRoundIndex = request.roundIndex,
            pAction = request.action.rawValue,
            pDurationMs = request.durationMs,
            pDeltaMs = request.deltaMs,
            pRemainingMs = request.remainingMs,
        )
        val response = network {
            val bodyJson = backendJson.encodeToString(LiveTimerChangeRequest.serializer(), body)
            http.rpcReturning("live_timer_change", json = bodyJson, mapError = ::timerError)
        }
        return try {
            // A body that does not decode as a LiveTimer is reported as InvalidResponse.
            backendJson.decodeFromString(LiveTimer.serializer(), response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    override suspend fun myPersonId(): String? {
        http.requireConfigured()
        val response = network {
            http.rpcReturning("my_person_id", json = "{}", mapError = ::timerError)
        }
        return optionalUuid(response)
    }

    override suspend fun liveWatchToken(occurrenceId: String): String? {
        http.requireConfigured()
        val request = LiveWatchTokenRequest(pOccurrenceId = uuidParam(occurrenceId))
        val response = network {
            val bodyJson = backendJson.encodeToString(LiveWatchTokenRequest.serializer(), request)
            http.rpcReturning("live_watch_token", json = bodyJson, mapError = ::timerError)
        }
        return optionalUuid(response)
    }

    /**
     * Decodes the RPC's `uuid | null` body. `null` → `null`; a non-null result must be a string
     * holding a canonical UUID — anything else is a malformed response. Uses the shared
     * [backendJson] decoder.
     */
    private fun optionalUuid(response: String): String? {
        val element = try {
            backendJson.parseToJsonElement(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Only a JSON null means no value. A quoted "null" is a string and must still pass the
        // UUID check.
        if (element == JsonNull) return null
        val primitive = element as? JsonPrimitive ?: throw AuthServiceError.InvalidResponse
        if (!primitive.isString) throw AuthServiceError.InvalidResponse
        // A string that canonicalUuid does not accept is a malformed response, not a missing one.
        return canonicalUuid(primitive.content) ?: throw AuthServiceError.InvalidResponse
    }

    /** Runs [block], turning transport failures into [LiveTimerError.Network]. */
    private suspend fun <T> network(block: suspend () -> T): T {
        return try {
            block()
        } catch (error: IOException) {
            throw LiveTimerError.Network(error)
        }
    }

    /**
     * Parses a `jsonb` number (epoch ms). Accepts both a JSON number and a numeric string.
     * Anything else is a malformed response.
     */
    private fun parseMillis(response: String): Long {
        // Unparsable text throws IllegalArgumentException here, which serverNow maps to
        // InvalidResponse. A JSON object or array is not a primitive and is rejected.
        val primitive = backendJson.parseToJsonElement(response) as? JsonPrimitive
            ?: throw AuthServiceError.InvalidResponse
        // A JSON number parses directly; a string such as "42" falls back to toLongOrNull. A
        // fraction like 1.5 or any non-numeric text fails both and is a malformed response.
        return primitive.longOrNull
            ?: primitive.content.toLongOrNull()
            ?: throw AuthServiceError.InvalidResponse
    }

    companion object {
        /** Classifies a timer call's failure. PostgREST codes are checked before the HTTP status so a non-organizer is never prompted to re-sign-in. */
        internal fun timerError(reply: HttpReply): Exception {
            val error = postgrestErrorBody(reply.text)
            // A body that is not a PostgREST error gives null here, so only the HTTP status
            // decides the result.
            when (error?.code) {
                "42501" -> return LiveFollowingError.NotOrganizer
                "PGRST202" -> return SocialSyncError.FeatureNotDeployed
                "P0001" -> {
                    // A P0001 message that names no LiveTimerError falls through to the HTTP
                    // status checks below.
                    LiveTimerError.of(error?.message)?.let { return it }
                }
            }

            return when {
                reply.code == 401 -> AuthServiceError.SessionExpired
                // A 403 is treated as a forbidden error, not an anonymous server error.
                reply.code == 403 -> LiveFollowingError.NotOrganizer
                else -> AuthServiceError.Server(
                    error?.message?.takeIf { it.isNotEmpty() } ?: reply.text,
                )
            }
        }
    }
}
