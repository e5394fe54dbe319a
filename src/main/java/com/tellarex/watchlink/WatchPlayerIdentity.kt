/*
 * Serializable player record: name is required, while photo, avatar and viewer flag have defaults.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

@Serializable
data class WatchPlayerIdentity(
    val name: String,
    val photoURL: String? = null,
    val avatarKey: String? = null,
    val isViewer: Boolean = false,
)
