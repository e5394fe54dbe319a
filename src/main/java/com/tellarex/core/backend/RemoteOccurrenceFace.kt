/*
 * Describes one slot's participant in a remote occurrence, kept as data that kotlinx.serialization
 * can encode and decode.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Only slot and isMe have no defaults, so decoding fails when either is missing; every other
 * absent field becomes null.
 */
@Serializable
data class RemoteOccurrenceFace(
    val occurrenceId: String? = null,
    val slot: Int,
    val firstName: String? = null,
    val photoUrl: String? = null,
    val isMe: Boolean,
    val isWaitlisted: Boolean? = null,
    val avatarKey: String? = null,
    val personId: String? = null,
    val manualWithoutAccount: Boolean? = null
)
