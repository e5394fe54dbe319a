/*
 * Immutable record of one person's friend mark; data-class equality compares every field,
 * including the name and pending flag.
 */
package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelFriendMarkState
import com.tellarex.engine.PersonID

data class OnePadelFriendMark(
    val personId: PersonID,
    val state: OnePadelFriendMarkState,
    val updatedAtEpochMillis: Long,
    val displayName: String? = null,
    val isPending: Boolean = false,
)
