package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/**
 * One friend mark as stored remotely, stamped with [updatedAtEpochMillis]. [displayName] and
 * [photoUrl] are an optional snapshot of the marked person.
 */
data class OnePadelRemoteFriendMark(
    val personId: PersonID,
    val state: OnePadelFriendMarkState,
    val updatedAtEpochMillis: Long,
    val displayName: String?,
    val photoUrl: String?,
)
