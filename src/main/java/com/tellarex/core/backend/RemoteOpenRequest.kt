/*
 * Serializable request payload with a person's registration, name, optional photo, avatar and
 * visibility settings, and request time.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOpenRequest(
    val registrationId: String,
    val personId: String,
    val displayName: String,
    val photoUrl: String? = null,
    val avatarKey: String? = null,
    val hideFromStrangers: Boolean? = null,
    val requestedAt: String,
)
