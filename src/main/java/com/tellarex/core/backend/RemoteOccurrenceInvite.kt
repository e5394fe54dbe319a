/*
 * Holds one occurrence invite decoded by kotlinx.serialization, with getters that turn its
 * optional fields into display names and plain booleans.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Invite to an occurrence. The raw [status] string is mapped to [Status]
 * through [inviteStatus]; unknown values count as pending.
 */
@Serializable
data class RemoteOccurrenceInvite(
    val inviteId: String,
    val inviterPersonId: String? = null,
    val inviterName: String? = null,
    val inviteePersonId: String? = null,
    val inviteeName: String? = null,
    val inviteePhotoUrl: String? = null,
    val inviteeAvatarKey: String? = null,
    val status: String,
    val isMine: Boolean? = null,
    val isForMe: Boolean? = null,
    val sentAt: String? = null,
    val respondedAt: String? = null
) {
    /**
     * Matching is exact and case-sensitive, so "Accepted" maps to PENDING.
     */
    val inviteStatus: Status
        get() = when (status) {
            "accepted" -> Status.ACCEPTED
            "declined" -> Status.DECLINED
            else -> Status.PENDING
        }

    enum class Status { PENDING, ACCEPTED, DECLINED }

    val inviter: String? get() = inviterName?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * A null or whitespace-only name, such as "  ", trims to empty and falls back to the
     * placeholder character.
     */
    val invitee: String get() = inviteeName?.trim()?.takeIf { it.isNotEmpty() } ?: "\u2014"
    /**
     * A missing flag (null) reads as false here and in forMe.
     */
    val mine: Boolean get() = isMine == true
    val forMe: Boolean get() = isForMe == true
}
