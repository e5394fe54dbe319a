package com.tellarex.core.backend

import com.tellarex.core.auth.OnePadelPushSessionCredentials
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

class SupabaseSyncClient(
    private val http: SupabaseHttp,
) : OnePadelCircleSeriesClient,
    OnePadelPushDeviceClient {

    override suspend fun unregisterPushDevice(
        token: String,
        credentials: OnePadelPushSessionCredentials,
    ) {
        http.requireConfigured()
        // Encoded once so the retry sends the identical body.
        val body = encode(PushTokenRequest(token = token))
        val reply = postUnregisterPushDevice(body, credentials.accessToken)
        // On 401, refresh the access token once and retry with the new token.
        val refreshToken = credentials.refreshToken
        // Any other status, or a missing refresh token, goes straight to requireSuccess.
        if (reply.code == 401 && refreshToken != null) {
            // If the refresh exchange fails, the original 401 reply is surfaced instead of the
            // refresh error.
            val refreshed = freshAccessToken(refreshToken) ?: return reply.requireSuccess()
            // Only one retry: a second 401 here fails through requireSuccess without another
            // refresh.
            postUnregisterPushDevice(body, refreshed).requireSuccess()
            return
        }
        reply.requireSuccess()
    }

    private suspend fun postUnregisterPushDevice(body: String, accessToken: String): HttpReply =
        http.execute(
            http.request("/rest/v1/rpc/unregister_push_device")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(jsonBody(body))
                .build(),
        )

    /** GoTrue refresh-token exchange for a fresh access token, or null when not recoverable. */
    private suspend fun freshAccessToken(refreshToken: String): String? {
        val reply = http.execute(
            http.request("/auth/v1/token?grant_type=refresh_token")
                .header("Content-Type", "application/json")
                .post(jsonBody(buildJsonObject { put("refresh_token", refreshToken) }.toString()))
                .build(),
        )
        // Returns null when the exchange is rejected, the body is not a JSON object, or
        // access_token is absent.
        if (!reply.isSuccess) return null
        val json = parseObject(reply.text) ?: return null
        return json.string("access_token")
    }

    private inline fun <reified T> encode(value: T): String =
        backendJson.encodeToString(serializer<T>(), value)

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates; any other exception
     * becomes null.
     */
    private suspend fun <T> quietly(block: suspend () -> T?): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    // `inline` + `reified` + kotlinx-serialization = the decoded type's real generic arguments
    // survive without needing an explicit `KSerializer<T>` argument.
    private inline fun <reified T> decode(text: String): T =
        try {
            // SerializationException extends IllegalArgumentException, so malformed or mismatched
            // JSON becomes InvalidResponse.
            backendJson.decodeFromString(serializer<T>(), text)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }

    private inline fun <reified T> decodeOptional(text: String): T? =
        if (text.isNullBody()) null else try {
            backendJson.decodeFromString(serializer<T?>(), text)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }

    private fun String.isNullBody(): Boolean {
        val trimmed = trim()
        return trimmed.isEmpty() || trimmed == "null"
    }

    private fun parseOrInvalid(text: String): JsonElement =
        try {
            backendJson.parseToJsonElement(text)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }

    private companion object

    @Serializable
    private class StorageObjectName(val name: String)
}
