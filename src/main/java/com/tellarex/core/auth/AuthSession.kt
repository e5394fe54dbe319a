package com.tellarex.core.auth

/**
 * Session returned by a successful sign-in.
 */
public data class AuthSession(
    val userId: String,
    val accessToken: String,
    val refreshToken: String?,
    val provider: AuthProvider,
    val email: String?,
    val phone: String?,
    val fullName: String? = null,
    val avatarUrl: String? = null,
) {
    /** Leaves out tokens and personal details. */
    override fun toString(): String = "AuthSession(userId=$userId, provider=$provider)"
}
