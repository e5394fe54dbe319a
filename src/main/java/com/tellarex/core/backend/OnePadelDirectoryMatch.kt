package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/** One hash match from the directory lookup. */
data class OnePadelDirectoryMatch(
    val hash: String,
    val personId: PersonID,
    val displayName: String,
    val photoUrl: String?,
)
