package com.tellarex.core.auth

/**
 * The persisted result of signing in — what outlives an app restart.
 *
 * [accessToken]/[refreshToken] are nullable independently of [userId]: a
 * stored session is not necessarily a usable one.
 */
public data class StoredSession(
    val userId: String,
    val accessToken: String?,
    val refreshToken: String?,
    val provider: AuthProvider?,
    val viaWhatsApp: Boolean,
) {
    // Never log the tokens themselves.
    override fun toString(): String = "StoredSession(userId=$userId, provider=$provider)"
}
