package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/**
 * One known account: its person id, display name, optional photo URL and an
 * optional contact name.
 */
data class OnePadelFriendAccount(
    val personId: PersonID,
    val displayName: String,
    val photoUrl: String?,
    val contactName: String? = null,
)
