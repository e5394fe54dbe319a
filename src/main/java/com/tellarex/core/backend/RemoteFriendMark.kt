/*
 * Internal serializable person mark with a state string, where the timestamp, name and photo are
 * optional.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal class RemoteFriendMark(
    val personId: String,
    val state: String,
    val updatedAt: String? = null,
    val displayName: String? = null,
    val photoUrl: String? = null,
)
