/*
 * Talks to the Supabase auth REST endpoints and turns each token reply or callback URL into an
 * AuthSession. OAuth takes two calls. beginOAuth probes the provider, saves a PKCE verifier
 * through the SessionStore and returns the authorize URL. completeOAuth later loads that pending
 * record, clears it, and redeems the callback's code, or reads tokens straight from the callback
 * when there is no code. The Facebook native flow stores the same record with a nonce and state
 * added. The email, password, signup and recovery calls share one JSON POST helper that raises
 * AuthServiceError.Server on any non-success reply.
 */
package com.tellarex.core.auth

import kotlin.Pair
import kotlin.to
import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.BackendConfig
import com.tellarex.core.backend.FacebookCodeExchange
import com.tellarex.core.backend.SupabaseHttp
import com.tellarex.core.backend.await
import com.tellarex.core.backend.jsonBody
import com.tellarex.core.backend.obj
import com.tellarex.core.backend.parseObject
import com.tellarex.core.backend.string
import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * The OAuth/PKCE query items an authorize URL carries, in order.
 */
internal fun authorizeQuery(
    provider: AuthProvider,
    redirectTo: String,
    codeChallenge: String,
    asksFacebookFriends: Boolean = true,
): List<Pair<String, String>> {
    // For Facebook with friends asked, this yields five pairs in order: provider, redirect_to,
    // code_challenge, code_challenge_method "s256" and scopes "user_friends". Any other provider,
    // or Facebook without friends, yields only the first four.
    return buildList {
        add("provider" to provider.rawValue)
        add("redirect_to" to redirectTo)
        add("code_challenge" to codeChallenge)
        add("code_challenge_method" to "s256")
        // Facebook-only: asks for the `user_friends` grant.
        if (provider == AuthProvider.FACEBOOK && asksFacebookFriends) {
            add("scopes" to "user_friends")
        }
    }
}

/**
 * Supabase auth REST client: PKCE OAuth behind a non-redirecting preflight, the
 * `id_token` grant, email codes, passwords and account deletion.
 */
class SupabaseAuthService(
    private val http: SupabaseHttp,
    private val sessionStore: SessionStore,
    private val facebook: FacebookCodeExchange,
) : AuthService {

    /**
     * A getter, so every read sees whatever config the http wrapper holds at that moment.
     */
    private val config: BackendConfig get() = http.config

    /**
     * A copy of the shared client that stops at redirects, so preflight sees the authorize
     * endpoint's own 3xx or error reply rather than the page it points to. It is built on the
     * first preflight.
     */
    private val noRedirectClient: OkHttpClient by lazy {
        http.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
    }

    override suspend fun beginOAuth(provider: AuthProvider, asksFacebookFriends: Boolean): String {
        http.requireConfigured()
        // Runs before the verifier is saved, so a provider that fails the probe throws without
        // overwriting an earlier pending record.
        preflight(provider)
        val verifier = Pkce.codeVerifier()
        // completeOAuth needs this verifier to redeem the code. Only its challenge travels in the
        // URL.
        sessionStore.savePendingOAuth(PendingOAuth(provider, verifier))
        return http.url(
            "/auth/v1/authorize",
            authorizeQuery(
                provider,
                config.oauthRedirectUrl,
                Pkce.codeChallenge(verifier),
                asksFacebookFriends,
            ),
        ).toString()
    }

    override suspend fun completeOAuth(callbackUrl: String): AuthSession {
        http.requireConfigured()
        // The record is loaded before the callback is parsed and cleared right after. A bad URL or
        // scheme throws before the clear and leaves the record in place. A provider error or
        // cancellation is checked only after the clear, so it still discards the verifier.
        val pending = sessionStore.loadPendingOAuth()
        val params = callbackParams(callbackUrl, requireScheme = true)
        sessionStore.savePendingOAuth(null)
        throwIfProviderError(params)
        // Without a stored record this callback has no verifier or provider to go with it.
        if (pending == null) throw AuthServiceError.InvalidResponse
        val provider = pending.provider ?: throw AuthServiceError.InvalidResponse
        // A code means the PKCE path: it is posted with the stored verifier to the pkce grant.
        // With no code, the tokens are expected in the callback's query or fragment.
        params["code"]?.let { code ->
            val body = buildJsonObject {
                put("auth_code", code)
                put("code_verifier", pending.codeVerifier)
            }
            val text = post("/auth/v1/token", query = listOf("grant_type" to "pkce"), body = body)
            return identitySession(text, provider, knownEmail = null, knownName = null)
        }
        return implicitSession(params, provider)
    }

    /**
     * Posts the provider's ID token with the same nonce that was used to obtain it. The email and
     * name come from the returned user object.
     */
    override suspend fun idTokenSession(provider: AuthProvider, idToken: String, nonce: String): AuthSession {
        http.requireConfigured()
        val body = buildJsonObject {
            put("provider", provider.rawValue)
            put("id_token", idToken)
            put("nonce", nonce)
        }
        val text = post("/auth/v1/token", query = listOf("grant_type" to "id_token"), body = body)
        return identitySession(text, provider, knownEmail = null, knownName = null)
    }

    /**
     * Saves the verifier, a nonce and a state under FACEBOOK. completeFacebookNative checks the
     * callback's state against this record, then checks the ID token's nonce.
     */
    override suspend fun beginFacebookNative(includingFriends: Boolean): String {
        http.requireConfigured()
        val verifier = Pkce.codeVerifier()
        val nonce = Pkce.randomNonce()
        val state = Pkce.randomNonce(16)
        sessionStore.savePendingOAuth(
            PendingOAuth(AuthProvider.FACEBOOK, verifier, nonce = nonce, state = state),
        )
        return FacebookNativeSignIn.authorizationUrl(
            appId = "YOUR_FACEBOOK_APP_ID",
            codeChallenge = Pkce.codeChallenge(verifier),
            nonce = nonce,
            state = state,
            includingFriends = includingFriends,
        )
    }

    override suspend fun completeFacebookNative(callbackUrl: String): AuthSession? {
        // Each early return gives null without clearing anything: no record, a record that isn't
        // FACEBOOK, a missing state or nonce, or a state that doesn't match the callback's.
        val pending = sessionStore.loadPendingOAuth() ?: return null
        val state = pending.state?.takeIf { pending.provider == AuthProvider.FACEBOOK } ?: return null
        val nonce = pending.nonce ?: return null
        if (FacebookNativeSignIn.state(callbackUrl) != state) return null
        // Cleared only once the state has matched, so the record can't be reused after this point
        // even if the exchange fails.
        sessionStore.savePendingOAuth(null)
        val code = FacebookNativeSignIn.code(callbackUrl, state)
        // The code is redeemed with the stored verifier. The returned id_token must be non-empty
        // and pass the nonce check, and then goes through idTokenSession with that same nonce.
        val text = facebook.exchange(code = code, codeVerifier = pending.codeVerifier)
        val root = parseObject(text) ?: throw AuthServiceError.InvalidResponse
        val idToken = root.string("id_token")?.takeIf { it.isNotEmpty() }
            ?: throw AuthServiceError.InvalidResponse
        FacebookNativeSignIn.verifyNonce(idToken, nonce)
        return idTokenSession(AuthProvider.FACEBOOK, idToken, nonce)
    }

    override suspend fun sendEmailCode(email: String) {
        http.requireConfigured()
        val body = buildJsonObject {
            put("email", email)
            // Lets the code create an account for an address the server doesn't know yet.
            put("should_create_user", true)
        }
        post("/auth/v1/otp", query = listOf("redirect_to" to config.oauthRedirectUrl), body = body)
    }

    /**
     * Magic-link callbacks carry their tokens directly, so no pending record or request is
     * involved. That is why this method isn't suspend.
     */
    override fun sessionFromEmailMagicLink(callbackUrl: String): AuthSession {
        val params = callbackParams(callbackUrl, requireScheme = true)
        throwIfProviderError(params)
        return implicitSession(params, AuthProvider.MANUAL)
    }

    override suspend fun verifyEmailCode(email: String, code: String, phone: String?): AuthSession =
        verifyCode(email = email, code = code, type = "email", phone = phone)

    override suspend fun signInWithPassword(email: String, password: String): AuthSession {
        http.requireConfigured()
        val normalized = email.trim().lowercase()
        val body = buildJsonObject {
            put("email", normalized)
            put("password", password)
        }
        val text = try {
            post("/auth/v1/token", query = listOf("grant_type" to "password"), body = body)
        } catch (error: AuthServiceError.Server) {
            // Matched by case-insensitive substring. For example, "Invalid login credentials"
            // becomes InvalidCredentials. Any other Server error is rethrown unchanged.
            when {
                "invalid login credentials" in error.reason.lowercase() -> throw AuthServiceError.InvalidCredentials
                "email not confirmed" in error.reason.lowercase() -> throw AuthServiceError.EmailNotConfirmed
                else -> throw error
            }
        }
        val (accessToken, refreshToken, user) = tokenResponse(text)
        return AuthSession(
            userId = userId(user),
            accessToken = accessToken,
            refreshToken = refreshToken,
            provider = AuthProvider.MANUAL,
            email = normalized,
            phone = null,
        )
    }

    override suspend fun signUp(email: String, password: String) {
        http.requireConfigured()
        val normalized = email.trim().lowercase()
        val body = buildJsonObject {
            put("email", normalized)
            put("password", password)
            // Writes has_password = true into the user's metadata, the same flag updatePassword
            // sets.
            put("data", buildJsonObject { put("has_password", true) })
        }
        post("/auth/v1/signup", query = listOf("redirect_to" to config.oauthRedirectUrl), body = body)
    }

    override suspend fun resendSignupCode(email: String) {
        http.requireConfigured()
        val normalized = email.trim().lowercase()
        val body = buildJsonObject {
            put("email", normalized)
            put("type", "signup")
        }
        post("/auth/v1/resend", query = listOf("redirect_to" to config.oauthRedirectUrl), body = body)
    }

    override suspend fun verifySignupCode(email: String, code: String): AuthSession =
        verifyCode(email = email, code = code, type = "signup", phone = null)

    override suspend fun sendRecoveryCode(email: String) {
        http.requireConfigured()
        val normalized = email.trim().lowercase()
        val body = buildJsonObject { put("email", normalized) }
        post("/auth/v1/recover", query = listOf("redirect_to" to config.oauthRedirectUrl), body = body)
    }

    override suspend fun verifyRecoveryCode(email: String, code: String): AuthSession =
        verifyCode(email = email, code = code, type = "recovery", phone = null)

    override suspend fun updatePassword(accessToken: String?, newPassword: String) {
        http.requireConfigured()
        val builder = http.request("/auth/v1/user")
            .header("Content-Type", "application/json")
            .put(
                jsonBody(
                    buildJsonObject {
                        put("password", newPassword)
                        put("data", buildJsonObject { put("has_password", true) })
                    }.toString(),
                ),
            )
        // A given token is sent as the bearer header. With null, executeAuthorized is left to
        // authorize the request.
        val response = if (accessToken != null) {
            http.execute(builder.header("Authorization", "Bearer $accessToken").build())
        } else {
            http.executeAuthorized(builder)
        }
        if (!response.isSuccess) throw AuthServiceError.Server(serverMessage(response.text) ?: response.text)
    }

    /** Verifies a one-time code of the given [type] and opens a session with it. */
    private suspend fun verifyCode(email: String, code: String, type: String, phone: String?): AuthSession {
        http.requireConfigured()
        val normalized = if (type == "email") email else email.trim().lowercase()
        val body = buildJsonObject {
            put("email", normalized)
            // Trimmed so stray spaces around a pasted code don't make the verify call fail.
            put("token", code.trim())
            put("type", type)
        }
        // The verify reply itself carries the tokens and the user, so no further request is
        // needed.
        val text = post("/auth/v1/verify", query = emptyList(), body = body)
        val (accessToken, refreshToken, user) = tokenResponse(text)
        return AuthSession(
            userId = userId(user),
            accessToken = accessToken,
            refreshToken = refreshToken,
            provider = AuthProvider.MANUAL,
            email = normalized,
            phone = phone,
        )
    }

    override suspend fun deleteAccount(accessToken: String?) {
        http.requireConfigured()
        val builder = http.request("/functions/v1/delete-account")
            .header("Content-Type", "application/json")
            .post(jsonBody(JsonObject(emptyMap()).toString()))
        // Authorized the same way as updatePassword. The body is an empty JSON object.
        val response = if (accessToken != null) {
            http.execute(builder.header("Authorization", "Bearer $accessToken").build())
        } else {
            http.executeAuthorized(builder)
        }
        if (!response.isSuccess) throw AuthServiceError.Server(serverMessage(response.text) ?: response.text)
    }

    private suspend fun post(
        path: String,
        query: List<Pair<String, String>>,
        body: JsonObject,
        bearerToken: String? = null,
    ): String {
        val builder = http.request(path, query)
            .header("Content-Type", "application/json")
            .post(jsonBody(body.toString()))
        // The bearer header is added only when a token is passed.
        bearerToken?.let { builder.header("Authorization", "Bearer $it") }
        val response = http.execute(builder.build())
        if (!response.isSuccess) {
            // Uses the parsed server message when there is one, and otherwise the raw reply body.
            throw AuthServiceError.Server(serverMessage(response.text) ?: response.text)
        }
        return response.text
    }

    /** Access token, refresh token and user object of a token response. */
    private fun tokenResponse(text: String): Triple<String, String?, JsonObject> {
        // An access token and a user object with an id are required. The refresh token is optional
        // and comes back as null when absent.
        val obj = parseObject(text) ?: throw AuthServiceError.InvalidResponse
        val accessToken = obj.string("access_token") ?: throw AuthServiceError.InvalidResponse
        val user = obj.obj("user")?.takeIf { it.string("id") != null } ?: throw AuthServiceError.InvalidResponse
        return Triple(accessToken, obj.string("refresh_token"), user)
    }

    private fun userId(user: JsonObject): String = user.string("id") ?: throw AuthServiceError.InvalidResponse

    private fun identitySession(
        text: String,
        provider: AuthProvider,
        knownEmail: String?,
        knownName: String?,
    ): AuthSession {
        // knownEmail and knownName win over the reply's email and metadata name when given. The
        // avatar always comes from user_metadata.
        val (accessToken, refreshToken, user) = tokenResponse(text)
        val identity = ProviderIdentity.from(user.obj("user_metadata"))
        return AuthSession(
            userId = userId(user),
            accessToken = accessToken,
            refreshToken = refreshToken,
            provider = provider,
            email = knownEmail ?: user.string("email"),
            phone = null,
            fullName = knownName ?: identity.name,
            avatarUrl = identity.avatarUrl,
        )
    }

    private fun implicitSession(params: Map<String, String>, provider: AuthProvider): AuthSession {
        val accessToken = params["access_token"] ?: throw AuthServiceError.InvalidResponse
        // No token request happens on this path, so the user id, email and metadata are read from
        // the access token's JWT payload. Here sub must be non-empty, and the email claim is
        // preferred over the email parameter.
        val claims = Jwt.payload(accessToken) ?: throw AuthServiceError.InvalidResponse
        val userId = claims.string("sub")?.takeIf { it.isNotEmpty() } ?: throw AuthServiceError.InvalidResponse
        val identity = ProviderIdentity.from(claims.obj("user_metadata"))
        return AuthSession(
            userId = userId,
            accessToken = accessToken,
            refreshToken = params["refresh_token"],
            provider = provider,
            email = claims.string("email") ?: params["email"],
            phone = null,
            fullName = identity.name,
            avatarUrl = identity.avatarUrl,
        )
    }

    private fun throwIfProviderError(params: Map<String, String>) {
        // The text is taken from error_description, then error, then error_code. With none of them
        // present, the callback counts as a success.
        val description = params["error_description"] ?: params["error"] ?: params["error_code"] ?: return
        // access_denied in either error or error_code is treated as the user cancelling, not as a
        // server failure.
        if (params["error"] == "access_denied" || params["error_code"] == "access_denied") {
            throw AuthServiceError.Cancelled
        }
        // percentDecode keeps '+' literal, so the plus signs are turned into spaces here. For
        // example, "Link+expired" becomes "Link expired".
        throw AuthServiceError.Server(description.replace('+', ' '))
    }

    /** Callback query/fragment params; [requireScheme] rejects URLs outside the OAuth redirect scheme. */
    private fun callbackParams(url: String, requireScheme: Boolean): Map<String, String> {
        val uri = (runCatching { URI(url) }.getOrNull()) ?: throw AuthServiceError.InvalidResponse
        // Only URLs in the configured OAuth redirect scheme are accepted when requireScheme is
        // set. Both current callers set it.
        if (requireScheme && uri.scheme != config.oauthRedirectScheme) {
            throw AuthServiceError.InvalidResponse
        }
        val parameters = mutableMapOf<String, String>()
        // The query is read before the fragment, so a key present in both takes the fragment's
        // value. Pairs without '=' are dropped. The limit of 2 keeps later '=' signs inside the
        // value, so "a=b=c" maps a to "b=c".
        listOfNotNull(uri.rawQuery, uri.rawFragment).forEach { part ->
            part.split(*charArrayOf('&')).forEach { pair ->
                val pieces = pair.split(*charArrayOf('='), limit = 2)
                if (pieces.size == 2) {
                    parameters[pieces[0]] = percentDecode(pieces[1])
                }
            }
        }
        return parameters
    }

    /** Decodes a percent-encoded callback value, falling back to the raw text when it can't be decoded. */
    private fun percentDecode(value: String): String = runCatching {
        // '+' is escaped first so URLDecoder keeps it as a plus instead of turning it into a
        // space. Malformed escapes such as "%zz" return the raw value.
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(value)

    private fun serverMessage(text: String): String? {
        val obj = parseObject(text) ?: return null
        // Takes the first key present among msg, error_description and error, and accepts it only
        // if it is a string. So {"msg":5,"error":"x"} gives null, because the chain stops at msg.
        return ((obj["msg"] ?: obj["error_description"] ?: obj["error"]) as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
    }

    /**
     * Probes the authorize endpoint without following redirects: only 2xx/3xx means OAuth
     * is usable, and an error message naming the provider means it isn't configured.
     */
    suspend fun preflight(provider: AuthProvider) {
        val request = http.request(
            "/auth/v1/authorize",
            listOf("provider" to provider.rawValue, "redirect_to" to config.oauthRedirectUrl),
        ).get().build()
        val response = noRedirectClient.newCall(request).await()
        // 3xx counts as success because noRedirectClient stops at the redirect to the provider.
        if (response.code in 200..399) return
        val reason = serverMessage(response.text)
        // A message such as "Unsupported provider: provider is not enabled" becomes
        // ProviderNotConfigured. Anything else becomes Server with the message, or "HTTP 500" when
        // none could be parsed.
        if (reason != null && "provider" in reason.lowercase()) {
            throw AuthServiceError.ProviderNotConfigured(provider)
        }
        throw AuthServiceError.Server(reason ?: "HTTP ${response.code}")
    }
}
