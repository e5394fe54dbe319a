package com.tellarex.core.auth

/**
 * Synchronous credential read. [AuthStore] implements it, reading the in-memory
 * [AuthStore.state].
 */
interface AuthStateProvider {
    val currentUserId: String?

    val currentAccessToken: String?
}
