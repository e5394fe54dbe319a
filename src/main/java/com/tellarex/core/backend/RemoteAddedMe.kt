package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * A person who added the current user, as returned by the backend.
 */
@Serializable
internal class RemoteAddedMe(
    val personId: String,
    val displayName: String? = null,
    val photoUrl: String? = null,
    val addedAt: String? = null,
)
