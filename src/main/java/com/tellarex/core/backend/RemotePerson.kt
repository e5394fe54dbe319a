/*
 * Serializable pairing of a person's identifier with their display name.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemotePerson(
    val id: String,
    val displayName: String,
)
