/*
 * Serializable data record describing one face entry, identified by slot, with mostly optional
 * display fields.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Decoding requires slot, isMe and hidden; any other field missing from input becomes null.
 */
@Serializable
data class RemoteOpenOccurrenceFace(
    val slot: Int,
    val firstName: String? = null,
    val photoUrl: String? = null,
    val isMe: Boolean,
    val hidden: Boolean,
    val avatarKey: String? = null,
    val personId: String? = null,
    val manualWithoutAccount: Boolean? = null
)
