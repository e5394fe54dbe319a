package com.tellarex.core.backend

import com.tellarex.core.auth.AuthProvider

/** A failed call to the backend, as the clients report it. */
sealed class AuthServiceError(message: String) : Exception(message) {
    /** No backend address/key is set: the app runs offline. */
    data object NotConfigured : AuthServiceError("backend not configured")

    /** A reply that could not be read. */
    data object InvalidResponse : AuthServiceError("invalid response")

    data object InvalidCredentials : AuthServiceError("invalid credentials")

    data object EmailNotConfirmed : AuthServiceError("email not confirmed")

    /** The user cancelled the sign-in. */
    data object Cancelled : AuthServiceError("cancelled")

    data object SessionExpired : AuthServiceError("session expired")

    /** The server refused; [reason] is its message, never shown as is. */
    data class Server(val reason: String) : AuthServiceError(reason)

    /** The sign-in provider is not enabled on the backend. */
    data class ProviderNotConfigured(val provider: AuthProvider) : AuthServiceError("provider not configured")
}
