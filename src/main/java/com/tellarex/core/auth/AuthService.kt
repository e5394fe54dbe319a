package com.tellarex.core.auth

import com.tellarex.core.backend.AuthServiceError

/**
 * Authentication operations used by the auth flow.
 */
public interface AuthService {
    /** Build the OAuth URL for the given provider. */
    public suspend fun beginOAuth(
        provider: AuthProvider,
        asksFacebookFriends: Boolean = true,
    ): String

    /** Build the URL that starts the Facebook sign-in. */
    public suspend fun beginFacebookNative(includingFriends: Boolean = true): String

    /** Turn an OAuth callback URL into a session. */
    public suspend fun completeOAuth(callbackUrl: String): AuthSession

    /** Turn a Facebook callback URL into a session. */
    public suspend fun completeFacebookNative(callbackUrl: String): AuthSession?

    /** Exchange a provider ID token and its nonce for a session. */
    public suspend fun idTokenSession(
        provider: AuthProvider,
        idToken: String,
        nonce: String,
    ): AuthSession

    /** Create an email-password account. */
    public suspend fun signUp(
        email: String,
        password: String,
    )

    /** Verify the signup confirmation code. */
    public suspend fun verifySignupCode(
        email: String,
        code: String,
    ): AuthSession

    /** Sign in with email + password. */
    @Throws(AuthServiceError.EmailNotConfirmed::class, AuthServiceError.InvalidCredentials::class)
    public suspend fun signInWithPassword(
        email: String,
        password: String,
    ): AuthSession

    /** Parse a magic-link callback URL into a session. */
    public fun sessionFromEmailMagicLink(callbackUrl: String): AuthSession

    /** Trigger sending a sign-in code to [email]. */
    public suspend fun sendEmailCode(email: String)

    /** Verify the code emailed to [email] and return a session. */
    public suspend fun verifyEmailCode(
        email: String,
        code: String,
        phone: String? = null,
    ): AuthSession

    /** Trigger a password-recovery code for [email]. */
    public suspend fun sendRecoveryCode(email: String)

    /** Verify a password-recovery code and return a recovery session. */
    public suspend fun verifyRecoveryCode(
        email: String,
        code: String,
    ): AuthSession

    /** Re-send the signup confirmation code to [email]. */
    public suspend fun resendSignupCode(email: String)

    /** Set a new password using a recovery session's access token. */
    public suspend fun updatePassword(
        accessToken: String?,
        newPassword: String,
    )

    /** Delete the account that owns [accessToken]. */
    public suspend fun deleteAccount(accessToken: String?)
}
