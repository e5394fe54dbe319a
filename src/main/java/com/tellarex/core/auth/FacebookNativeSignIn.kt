/*
 * Builds the Facebook authorization and token-exchange URLs for a PKCE code flow and checks what
 * comes back. isCallback recognizes the redirect, code extracts the authorization code after
 * matching the state, and verifyNonce compares the id_token nonce. Both URLs carry the same
 * redirect URI, which must match between the authorization and token requests. Bad or refused
 * responses surface as AuthServiceError.
 */
package com.tellarex.core.auth

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OnePadelWebLinks
import com.tellarex.core.backend.queryEncode
import com.tellarex.core.backend.string
import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** Pure helpers for the native Facebook OAuth + PKCE flow. No networking is performed here. */
object FacebookNativeSignIn {
    /** Callback that Facebook redirects to. */
    const val REDIRECT_URI = "https://sample-club.example/auth/facebook"
    const val REDIRECT_PATH = "/auth/facebook"
    const val AUTHORIZATION_ENDPOINT = "https://www.facebook.com/v21.0/dialog/oauth"
    const val TOKEN_ENDPOINT = "https://graph.facebook.com/v21.0/oauth/access_token"
    const val BASE_SCOPE = "openid,email,public_profile"

    /** Whether sign-in requests `user_friends` by default. */
    const val ASKS_FRIENDS_AT_SIGN_IN = true

    /** Scope requested during sign-in, adding `user_friends` when [includingFriends] is set. */
    fun signInScope(includingFriends: Boolean = ASKS_FRIENDS_AT_SIGN_IN): String =
        if (includingFriends) {
            "$BASE_SCOPE,user_friends"
        } else {
            BASE_SCOPE
        }

    /**
     * With S256, codeChallenge must be derived from the same verifier later passed to tokenUrl;
     * nonce and state come back and are checked by verifyNonce and code.
     */
    fun authorizationUrl(
        appId: String,
        codeChallenge: String,
        nonce: String,
        state: String,
        includingFriends: Boolean = ASKS_FRIENDS_AT_SIGN_IN,
    ): String =
        "$AUTHORIZATION_ENDPOINT?" + query(
            "client_id" to appId,
            "redirect_uri" to REDIRECT_URI,
            "response_type" to "code",
            "scope" to signInScope(includingFriends),
            "nonce" to nonce,
            "state" to state,
            "code_challenge" to codeChallenge,
            "code_challenge_method" to "S256",
        )

    /**
     * Every parameter goes in the query string, so the code and verifier appear in the URL itself.
     */
    fun tokenUrl(
        appId: String,
        code: String,
        codeVerifier: String,
    ): String =
        "$TOKEN_ENDPOINT?" + query(
            "client_id" to appId,
            "redirect_uri" to REDIRECT_URI,
            "code_verifier" to codeVerifier,
            "code" to code,
        )

    /** True when a navigation reaches the Facebook callback. */
    fun isCallback(url: String): Boolean {
        // A URL that cannot be parsed is reported as not a callback instead of throwing.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return false
        // Only the bare host and its www form are accepted, compared case-insensitively.
        if (uri.host?.lowercase(Locale.ROOT) != "sample-club.example" && uri.host?.lowercase(Locale.ROOT) != "www.sample-club.example") return false
        // Trailing slashes are trimmed, so /auth/facebook and /auth/facebook/ both match; the
        // query is not looked at here.
        return uri.rawPath?.trimEnd('/') == REDIRECT_PATH
    }

    /**
     * Returns the first state value, or null when the URL has no query items or no state.
     */
    fun state(callbackUrl: String): String? = OnePadelWebLinks.queryItems(callbackUrl)?.firstOrNull { it.first == "state" }?.second

    fun code(
        callbackUrl: String,
        expectedState: String,
    ): String {
        val queryItems = OnePadelWebLinks.queryItems(callbackUrl).orEmpty()
        // An error parameter takes precedence over any code: access_denied becomes a cancel, and
        // every other error becomes an invalid response.
        queryItems.value("error")?.let { error ->
            throw if (error == "access_denied") AuthServiceError.Cancelled else AuthServiceError.InvalidResponse
        }
        val code = queryItems.value("code")
        // A missing or mismatched state, or an absent or empty code, is rejected; for example,
        // state=abc with abc expected still throws when the code is empty.
        if (queryItems.value("state") != expectedState || code.isNullOrEmpty()) {
            throw AuthServiceError.InvalidResponse
        }
        return code
    }

    private fun List<Pair<String, String>>.value(key: String): String? = firstOrNull { it.first == key }?.second

    /** Fails closed when a returned OIDC id_token does not carry the expected request nonce. */
    fun verifyNonce(
        idToken: String,
        expected: String,
    ) {
        val payload: JsonObject? = Jwt.payload(idToken)
        // An undecodable token gives a null payload whose nonce cannot equal expected, so bad
        // tokens throw instead of passing.
        if (payload?.string("nonce") != expected) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /**
     * Keys are written as given and only values are encoded; pairs keep their argument order.
     */
    private fun query(vararg items: Pair<String, String>): String =
        items.joinToString("&") { (key, value) ->
            "$key=${queryEncode(value)}"
        }
}
