/*
 * Keeps the current session in a StateFlow, loading it from the SessionStore once at construction
 * and writing each change back to that store before publishing it. signIn, updateTokens and
 * signOut each hold one lock while they read the current state, save or clear the store and set
 * the new value, so concurrent writers cannot interleave. Account switches and sign-outs are also
 * announced on a separate shared flow, emitted after the lock is released.
 */
package com.tellarex.core.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thread-safe holder for the current auth state, persisted across launches via [sessionStore].
 * Hydrates once at construction.
 */
class AuthStore(
    private val sessionStore: SessionStore,
) : AuthStateProvider {
    /**
     * A missing stored session yields an empty AuthState, which counts as signed out.
     */
    private val mutableState = MutableStateFlow(sessionStore.load()?.toState() ?: AuthState())
    val state: StateFlow<AuthState> = mutableState.asStateFlow()

    /**
     * With no replay, subscribers see only emissions made after they subscribe; tryEmit fails
     * instead of suspending once 16 undelivered values are buffered.
     */
    private val mutableAccountChanges = MutableSharedFlow<String?>(extraBufferCapacity = 16)

    private val lock = Any()

    override val currentUserId: String? get() = state.value.userId

    override val currentAccessToken: String? get() = state.value.accessToken

    val refreshToken: String? get() = state.value.refreshToken

    /** Emits the new user id when a sign-in changes the account, or null when a session is signed out. */
    val accountChanges: SharedFlow<String?> = mutableAccountChanges.asSharedFlow()

    val isAuthenticated: Boolean get() = state.value.isAuthenticated

    /** Records that the given user is signed in and persists it. */
    fun signIn(
        userId: String,
        accessToken: String? = null,
        refreshToken: String? = null,
        provider: AuthProvider? = null,
        viaWhatsApp: Boolean = false,
    ) {
        val userChanged =
            synchronized(lock) {
                val previous = (state.value.userId)
                // Signing in again as the same user, for example to store new tokens, replaces the
                // state but emits no account change; going from signed out (null) to any id counts
                // as a change.
                val userChanged = (previous != userId)

                val newState =
                    AuthState(
                        userId = userId,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        provider = provider,
                        signedInViaWhatsApp = viaWhatsApp,
                    )
                // If save throws, the assignment below is skipped, so the published state never
                // moves ahead of the stored one.
                sessionStore.save(
                    StoredSession(
                        userId = userId,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        provider = provider,
                        viaWhatsApp = viaWhatsApp,
                    ),
                )
                mutableState.value = newState
                userChanged
            }
        // Fires only when the id really changed, such as on a first sign-in or a switch from one
        // user to another.
        if (userChanged) {
            mutableAccountChanges.tryEmit(userId)
        }
    }

    /** Replaces tokens after an in-app refresh, keeping the rest of the session intact. */
    fun updateTokens(
        accessToken: String,
        refreshToken: String?,
    ) {
        synchronized(lock) {
            val current = state.value
            // With no signed-in user the call does nothing, so tokens are never stored without an
            // owning user id.
            val userId = current.userId ?: return
            // A null refreshToken keeps the existing one: passing ("a2", null) over ("a1", "r1")
            // gives ("a2", "r1"). Provider and the WhatsApp flag carry over unchanged.
            val newState =
                current.copy(
                    accessToken = accessToken,
                    refreshToken = refreshToken ?: current.refreshToken,
                )
            sessionStore.save(
                StoredSession(
                    userId = userId,
                    accessToken = newState.accessToken,
                    refreshToken = newState.refreshToken,
                    provider = newState.provider,
                    viaWhatsApp = newState.signedInViaWhatsApp,
                ),
            )
            mutableState.value = newState
        }
    }

    fun signOut() {
        val wasSignedIn =
            synchronized(lock) {
                val current = state.value
                // Counts as signed in if any of user id, access token or provider was set; a
                // leftover refresh token or WhatsApp flag alone triggers no null emission.
                val wasSignedIn =
                    (current.userId != null ||
                        current.accessToken != null ||
                        current.provider != null)
                // The store is cleared and the state is reset even when nobody was signed in.
                sessionStore.clear()
                mutableState.value = AuthState()
                wasSignedIn
            }
        if (wasSignedIn) {
            mutableAccountChanges.tryEmit(null)
        }
    }

    private fun StoredSession.toState(): AuthState =
        AuthState(
            userId = userId,
            accessToken = accessToken,
            refreshToken = refreshToken,
            provider = provider,
            signedInViaWhatsApp = viaWhatsApp,
        )
}
