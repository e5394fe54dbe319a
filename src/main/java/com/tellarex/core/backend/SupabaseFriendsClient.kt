package com.tellarex.core.backend

import com.tellarex.core.auth.AuthProvider
import com.tellarex.core.profile.OnePadelProviderPhotoClient
import com.tellarex.core.profile.OnePadelProviderPhotoError
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Friends directory surface on top of [SupabaseSyncClient]'s contact matching:
 * Facebook friend matching (the edge function), friend-settings reads,
 * social-link forgetting, and provider-photo import / photo removal.
 */
class SupabaseFriendsClient internal constructor(
    private val http: SupabaseHttp,
    private val sync: SupabaseSyncClient,
) : OnePadelProviderPhotoClient {

    /** [SupabaseSyncClient.matchContactHashes] passthrough. */
    suspend fun matchContactHashes(hashes: List<String>): List<OnePadelDirectoryMatch> =
        sync.matchContactHashes(hashes)

    /** [SupabaseSyncClient.setContactDiscoverable] passthrough. */
    suspend fun setDiscoverable(enabled: Boolean) {
        sync.setContactDiscoverable(enabled)
    }

    /**
     * Facebook friend matching: send the Facebook user token to the
     * `social-friends` edge function and parse its reply into an outcome.
     * Transport errors throw; the function's own error shapes arrive in the outcome.
     */
    suspend fun facebookFriends(accessToken: String): OnePadelFacebookFriendsOutcome {
        http.requireConfigured()
        val body = buildJsonObject {
            put("provider", "facebook")
            put("access_token", accessToken)
        }.toString()
        // No success check here, so non-2xx replies reach the parser and the function's own error
        // shapes stay visible in the outcome.
        val reply = post("/functions/v1/social-friends", body)
        return OnePadelFacebookFriendsOutcome.parse(reply.code, reply.text)
    }

    /**
     * The caller's friend-feature settings, read in one round trip.
     */
    suspend fun friendsSettings(): OnePadelFriendsSettings {
        http.requireConfigured()
        // The RPC takes no arguments, so the body is an empty JSON object.
        val reply = post("/rest/v1/rpc/friends_settings", body = "{}").requireFriendsSuccess()
        // The RPC replies with a row array and only the first row is used; an empty array or an
        // undecodable body both end as InvalidResponse.
        return runCatching {
            backendJson.decodeFromString(ListSerializer(OnePadelFriendsSettings.serializer()), reply.text)
        }.getOrNull()?.firstOrNull() ?: throw AuthServiceError.InvalidResponse
    }

    /** Forget the linked Facebook account. */
    suspend fun forgetFacebook() {
        http.requireConfigured()
        val body = buildJsonObject { put("p_provider", "facebook") }.toString()
        post("/rest/v1/rpc/forget_social_link", body).requireFriendsSuccess()
    }

    // ---- OnePadelProviderPhotoClient ----------

    override suspend fun useProviderPhoto(provider: AuthProvider, onlyIfUnchosen: Boolean): String {
        http.requireConfigured()
        val body = buildJsonObject {
            put("provider", provider.rawValue)
            put("only_if_unchosen", onlyIfUnchosen)
        }.toString()
        val reply = post("/functions/v1/provider-photo", body)
        val json = parseObject(reply.text)
        val url = (json?.get("photo_url") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        // A 2xx reply alone is not enough: without a non-empty string photo_url the call still
        // throws, so callers never receive an empty URL.
        if (reply.isSuccess && !url.isNullOrEmpty()) return url
        val code = (json?.get("error") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        // The server's string error code wins; otherwise the status becomes the code, for example
        // a 502 with no error field gives "http_502".
        throw OnePadelProviderPhotoError(code ?: "http_${reply.code}")
    }

    override suspend fun setPhotoRemoved(removed: Boolean) {
        http.requireConfigured()
        val body = buildJsonObject { put("p_removed", removed) }.toString()
        val reply = post("/rest/v1/rpc/set_photo_removed", body)
        // The raw reply body becomes the error's code.
        if (!reply.isSuccess) throw OnePadelProviderPhotoError(reply.text)
    }

    // ---- plumbing ---------------------------------------------------

    private suspend fun post(path: String, body: String): HttpReply {
        // Requires a signed-in caller.
        if (http.auth.currentAccessToken == null) throw AuthServiceError.NotConfigured
        return http.executeAuthorized(
            http.request(path)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(jsonBody(body)),
        )
    }

    private fun HttpReply.requireFriendsSuccess(): HttpReply = requireSuccess { reply ->
        val error = postgrestErrorBody(reply.text)
        // A missing RPC (PGRST202) is reported as a feature not deployed; any other failure
        // carries the server message or "HTTP <status>".
        when (error?.code) {
            // The RPC is missing server-side.
            "PGRST202" -> SocialSyncError.FeatureNotDeployed
            else -> AuthServiceError.Server(error?.message ?: "HTTP ${reply.code}")
        }
    }
}
