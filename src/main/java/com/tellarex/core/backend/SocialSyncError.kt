package com.tellarex.core.backend

/** An error from a social-graph sync operation. */
sealed class SocialSyncError(message: String) : Exception(message) {
    // The server-side feature is not deployed.
    data object FeatureNotDeployed : SocialSyncError("feature not deployed")
}
