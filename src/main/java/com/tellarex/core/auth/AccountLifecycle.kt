package com.tellarex.core.auth

/**
 * Hooks the auth flow calls around sign-in, sign-out, account deletion and name entry.
 */
public interface AccountLifecycle {
    /** A sign-in just landed. Returns whether the sign-in should go on. */
    public suspend fun signedIn(session: AuthSession): Boolean

    /**
     * Receives the push session credentials of the account being signed out.
     */
    public suspend fun signingOut(credentials: OnePadelPushSessionCredentials?)

    /**
     * Receives the push session credentials of the account being deleted.
     */
    public suspend fun deletingAccount(credentials: OnePadelPushSessionCredentials?)

    public suspend fun accountDeleted()

    /** Stores the name entered by the user. */
    public suspend fun saveName(name: String)
}
