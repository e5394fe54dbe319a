/*
 * Carries one organizer of an occurrence for kotlinx.serialization; every field is nullable and
 * defaults to null, so any missing key still decodes.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOccurrenceOrganizer(
    val occurrenceId: String? = null,
    val firstName: String? = null,
    val photoUrl: String? = null,
    val isMe: Boolean? = null,
    val avatarKey: String? = null,
    val personId: String? = null,
)
