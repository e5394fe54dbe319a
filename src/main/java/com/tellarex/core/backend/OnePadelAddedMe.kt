/*
 * Plain value holder: person ID, display name, nullable photo URL, epoch-millisecond timestamp.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID

data class OnePadelAddedMe(
    val personId: PersonID,
    val displayName: String,
    val photoUrl: String?,
    val addedAtEpochMillis: Long
)
