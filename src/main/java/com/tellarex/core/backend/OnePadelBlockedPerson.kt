/*
 * Pairs a person ID with a display name as an immutable value.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID

data class OnePadelBlockedPerson(
    val personId: PersonID,
    val displayName: String,
) {
    /**
     * Alias of personId; as a body property it stays out of equals, hashCode and copy.
     */
    val id: PersonID get() = personId
}
