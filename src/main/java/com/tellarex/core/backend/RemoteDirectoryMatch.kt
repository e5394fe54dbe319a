/*
 * Serializable record linking a hash to a person, with an optional photo URL.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class RemoteDirectoryMatch(
    val hash: String,
    val personId: String,
    val displayName: String,
    val photoUrl: String? = null,
)
