package com.tellarex.core.backend

import com.tellarex.core.auth.FacebookNativeSignIn
import com.tellarex.core.auth.Jwt

/**
 * The Facebook consent leg: the permission-requesting URL, the callback it
 * redirects to, and the token reply.
 */
object OnePadelFriendsConsent {
    const val FACEBOOK_SCOPE = "openid,public_profile,user_friends"

    /** Facebook's OAuth dialog URL, requesting the friends scope with PKCE. */
    fun facebookUrl(
        appId: String,
        codeChallenge: String,
        nonce: String,
        state: String,
    ): String {
        // Must match the redirect registered for the app and the one sent when the code is
        // exchanged.
        val redirectUri = FacebookNativeSignIn.REDIRECT_URI
        // S256 means codeChallenge must be the base64url SHA-256 of the PKCE verifier.
        val params =
            listOf(
                "client_id" to appId,
                "redirect_uri" to redirectUri,
                "response_type" to "code",
                "scope" to FACEBOOK_SCOPE,
                // Re-ask for permissions the user declined before.
                "auth_type" to "rerequest",
                "nonce" to nonce,
                "state" to state,
                "code_challenge" to codeChallenge,
                "code_challenge_method" to "S256",
            ).joinToString("&") { (name, value) -> "$name=${queryEncode(value)}" }
        return "https://www.facebook.com/v21.0/dialog/oauth?$params"
    }

    /** What came back to the callback URL. */
    sealed class Callback {
        data class Code(val code: String) : Callback()

        /** The user denied access (error=access_denied). */
        data object Denied : Callback()

        /** State mismatch or missing code. */
        data object Invalid : Callback()

        /** Any other error reported in the callback. */
        data object Unavailable : Callback()
    }

    /** Resolves a callback URL against the state that was sent. */
    fun callback(url: String, expectedState: String): Callback {
        val items = OnePadelWebLinks.queryItems(url).orEmpty()
        // If a parameter repeats, its first value wins.
        fun value(name: String) = items.firstOrNull { it.first == name }?.second
        return when {
            // An error is handled before the state check: access_denied is a
            // decline, anything else is unavailable.
            value("error") != null ->
                if (value("error") == "access_denied") Callback.Denied
                else Callback.Unavailable

            // A missing state never equals expectedState, so it is Invalid.
            value("state") != expectedState -> Callback.Invalid

            // An empty code counts as missing.
            value("code").isNullOrEmpty() -> Callback.Invalid

            else -> Callback.Code(value("code")!!)
        }
    }

    /**
     * Returns the non-empty access token from a token reply, but only if the
     * reply's id token carries the expected nonce. The id token's signature is
     * not checked here.
     */
    fun facebookAccessToken(responseBody: String, expectedNonce: String): String? {
        // Every failure gives null, so callers cannot tell a bad reply from a nonce mismatch.
        val root = parseObject(responseBody) ?: return null
        val accessToken = root.string("access_token")?.takeIf { it.isNotEmpty() } ?: return null
        val idToken = root.string("id_token") ?: return null
        val payload = Jwt.payload(idToken) ?: return null
        // The nonce ties the id token to the dialog request that sent it, and a missing claim
        // fails.
        if (payload.string("nonce") != expectedNonce) return null
        return accessToken
    }
}
