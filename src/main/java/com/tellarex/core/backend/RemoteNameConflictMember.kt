/*
 * Serializable conflict member that derives a lookup key, a manual flag and canonical ids from
 * whichever optional ids are set.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import kotlinx.serialization.Serializable

@Serializable
data class RemoteNameConflictMember(
    val registrationId: String? = null,
    val manualEntryId: String? = null,
    val personId: String? = null,
    val displayName: String,
    val hasAccount: Boolean,
    val hasPhoto: Boolean,
    val homonymMark: Int? = null,
    val status: String? = null
) {
    /**
     * registrationId wins; else manualEntryId "abc" gives "manual:abc"; else the display name is
     * used.
     */
    val id: String
        get() = registrationId ?: manualEntryId?.let { "manual:$it" } ?: "name:$displayName"

    /**
     * A set registrationId overrides any manual entry id.
     */
    val isManual: Boolean
        get() = manualEntryId != null && registrationId == null

    val manualEntryUuid: String?
        get() = canonicalUuid(manualEntryId)

    /**
     * Builds a PersonID only when canonicalUuid returns non-null.
     */
    val person: PersonID?
        get() = canonicalUuid(personId)?.let(::PersonID)
}
