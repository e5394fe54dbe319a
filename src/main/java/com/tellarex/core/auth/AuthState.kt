/*
 * Immutable session snapshot whose toString omits both tokens, so logging it shows only user id,
 * provider and WhatsApp flag.
 */
package com.tellarex.core.auth

/** Current signed-in session. */
data class AuthState(
    val userId: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val provider: AuthProvider? = null,
    val signedInViaWhatsApp: Boolean = false,
) {
    /**
     * Depends on userId alone, so a state holding tokens but no user id is still unauthenticated.
     */
    val isAuthenticated: Boolean get() = userId != null

    override fun toString(): String {
        return "AuthState(userId=$userId, provider=$provider, whatsApp=$signedInViaWhatsApp)"
    }
}
