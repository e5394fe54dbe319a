/*
 * Serializable user record whose phone and photo URL default to null when omitted.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteUser(
    val id: String,
    val phone: String? = null,
    val displayName: String,
    val photoUrl: String? = null,
)
