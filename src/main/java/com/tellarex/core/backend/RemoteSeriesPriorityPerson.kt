package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import kotlinx.serialization.Serializable

/**
 * One priority person of a series as the backend returns it.
 */
@Serializable
data class RemoteSeriesPriorityPerson(
    /** Raw person id text; see [person] for the typed identity. */
    val personId: String,
    val displayName: String,
    val photoUrl: String? = null,
    val avatarKey: String? = null,
    val isMember: Boolean,
    /** Whether the person has an account; null when the backend omits it. */
    val hasAccount: Boolean? = null,
) {
    /** The typed person identity, or null when [personId] isn't a canonical UUID. */
    val person: PersonID? get() = canonicalUuid(personId)?.let(::PersonID)
}
