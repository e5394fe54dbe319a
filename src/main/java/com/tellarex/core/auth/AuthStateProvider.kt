package com.tellarex.core.auth

/**
 * Synchronous credential read. [AuthStore] implements it, reading the in-memory
 * [AuthStore.state].
 */
interface AuthStateProvider {
    fun getCurrentUserId(): String?

    fun getCurrentAccessToken(): String?
}
