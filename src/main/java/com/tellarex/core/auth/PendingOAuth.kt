package com.tellarex.core.auth

/**
 * What is needed to finish an in-flight OAuth sign-in.
 *
 * @property codeVerifier PKCE verifier; produces the `code_challenge` sent with the auth URL.
 * @property nonce raw nonce, when the provider uses one.
 * @property state opaque anti-forgery token shared with the callback redirect.
 */
data class PendingOAuth(
    val provider: AuthProvider,
    val codeVerifier: String,
    val nonce: String? = null,
    val state: String? = null,
) {

    /** Leaves the verifier, nonce and state out, so logging this object leaks no sign-in secret. */
    override fun toString(): String = "PendingOAuth(provider=$provider)"
}
