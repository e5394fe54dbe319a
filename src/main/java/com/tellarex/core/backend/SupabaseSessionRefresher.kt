package com.tellarex.core.backend

import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Request

/**
 * Keeps the Supabase session alive by exchanging the refresh token for
 * fresh access + refresh tokens before they expire.
 *
 * The refresh reads the Supabase refresh token from the auth of [SupabaseHttp]
 * and installs the rotated tokens via `updateTokens`.
 *
 * **Single-flight.** Concurrent callers coalesce onto one in-flight exchange.
 *
 * Exchange failures are mapped, never thrown: a transport error returns
 * `false` (the caller may retry), while a rejected refresh token
 * (HTTP 401/400) signs the user out locally and returns `false`.
 */
class SupabaseSessionRefresher(private val http: SupabaseHttp) {
    // Scope the shared refresh exchange runs in.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    // Current in-flight exchange. Completed jobs are treated as absent, so a
    // failed attempt is never wedged — the next caller starts a fresh exchange.
    private var inFlight: Deferred<Boolean>? = null

    /**
     * Exchange the current refresh token for new tokens, coalescing
     * concurrent calls onto one exchange. `true` on success; otherwise the
     * rejection classification described on the class.
     */
    suspend fun refresh(): Boolean {
        val job = synchronized(lock) {
            val existing = inFlight?.takeIf { !it.isCompleted }
            existing ?: scope.async(start = CoroutineStart.LAZY) { performRefresh() }
                .also { inFlight = it }
        }
        return try {
            job.await()
        } finally {
            synchronized(lock) { if (inFlight === job && job.isCompleted) inFlight = null }
        }
    }

    /**
     * Best-effort pre-emptive refresh: if the access token expires within
     * [margin] of [now], exchange it now so the caller's request goes out
     * with a live token.
     * A token that cannot be decoded has an unknown expiry and is left untouched.
     */
    suspend fun refreshIfExpiringSoon(margin: Duration = EXPIRY_MARGIN, now: Instant = Instant.now()): Boolean {
        val token = http.auth.currentAccessToken ?: return false
        val exp = expiry(token) ?: return false
        if (Duration.between(now, exp) >= margin) return false
        return refresh()
    }

    private suspend fun performRefresh(): Boolean {
        val refresh = http.auth.refreshToken
        if (!http.config.isConfigured || refresh.isNullOrEmpty()) return false

        val request = Request.Builder()
            .url(http.url("/auth/v1/token?grant_type=refresh_token"))
            .header("apikey", http.config.supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(jsonBody(kotlinx.serialization.json.buildJsonObject { put("refresh_token", refresh) }.toString()))
            .build()

        val response = try {
            http.execute(request)
        } catch (_: IOException) {
            // Transport failure: keep the session and let the caller retry.
            OnePadelLog.warning("auth", "Refresh could not reach the server")
            return false
        }

        if (response.code == 401 || response.code == 400) {
            // The refresh token itself was rejected — the session is dead.
            OnePadelLog.warning("auth", "Refresh token rejected (${response.code}); signing out locally")
            http.auth.signOut()
            return false
        }

        val root = parseObject(response.text)
        val access = root?.string("access_token")
        if (!response.isSuccess || access == null) {
            // Unrecognised failure: log it but do not sign out. The caller may retry.
            OnePadelLog.warning("auth", "Refresh failed with status ${response.code}")
            return false
        }
        http.auth.updateTokens(access, root?.string("refresh_token"))
        return true
    }

    companion object {
        /** How much life a token must still have before we proactively refresh it. */
        val EXPIRY_MARGIN: Duration = Duration.ofMinutes(5)

        /**
         * The expiry of a JWT access token, read from its `exp` claim
         * (unverified — we only need the timestamp to schedule a refresh).
         * `null` for a token that is not a decodable JWT.
         */
        fun expiry(accessToken: String): Instant? {
            val parts = accessToken.split(".")
            if (parts.size != 3) return null
            val payload = runCatching {
                String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))
            }.getOrNull() ?: return null
            val exp = runCatching {
                (backendJson.parseToJsonElement(payload) as? kotlinx.serialization.json.JsonObject)
                    ?.get("exp")?.jsonPrimitive?.longOrNull
            }.getOrNull() ?: return null
            return Instant.ofEpochSecond(exp)
        }
    }
}
