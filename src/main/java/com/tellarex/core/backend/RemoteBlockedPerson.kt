package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * A blocked person, as returned by the backend.
 */
@Serializable
class RemoteBlockedPerson(
    val personId: String,
    val displayName: String? = null,
)
