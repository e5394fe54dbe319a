package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/**
 * One account known to the backend.
 */
data class OnePadelKnownAccount(
    val personId: PersonID,
    val displayName: String,
    val photoUrl: String?,
)
