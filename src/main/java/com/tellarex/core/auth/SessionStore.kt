package com.tellarex.core.auth

/**
 * Device-local persistence for the Supabase session and any in-flight OAuth state.
 */
interface SessionStore {

    /**
     * Null means no session is stored on this device.
     */
    fun load(): StoredSession?

    fun save(session: StoredSession)

    fun clear()

    /** PKCE code verifier + nonce persisted across the provider round-trip. */
    fun loadPendingOAuth(): PendingOAuth?

    fun savePendingOAuth(pending: PendingOAuth?)
}
