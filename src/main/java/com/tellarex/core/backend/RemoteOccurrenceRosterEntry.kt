package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the occurrence roster returned by the backend.
 *
 * When `personId` is present, the server has already resolved the person
 * behind the entry. A server entry with no `personId` (typed manual /
 * unresolved name) is a manual line.
 */
@Serializable
public data class RemoteOccurrenceRosterEntry(
    /** Server-resolved person UUID, if any. */
    val personId: String? = null,
    /** Human-readable name of the entry. */
    val displayName: String,
    /** Registration UUID, if the entry belongs to a registration. */
    val registrationId: String? = null,
    /** Manual-participant UUID, if the entry is a manual row. */
    val manualEntryId: String? = null,
    /** Server-declared manual flag; may be absent from the payload. */
    @SerialName("is_manual")
    val isManualFlag: Boolean? = null,
    /** Homonym ordinal the server assigned to this name, or null. */
    val homonymMark: Int? = null,
    /**
     * Whether the entry is backed by an account. Optional: when the backend
     * doesn't send it, a manual entry without `personId` counts as having no
     * account. Only used by [isManualWithoutAccount].
     */
    val hasAccount: Boolean? = null
) {
    /** The server flag or, absent it, whether the row is keyed only by a manual entry. */
    public val isManual: Boolean
        get() = isManualFlag ?: (registrationId == null && manualEntryId != null)

    /**
     * Stable id: the registration, then the manual entry, then the name.
     */
    public val id: String
        get() = registrationId
            ?: manualEntryId?.let { "manual:$it" }
            ?: "name:$displayName"

    /**
     * Passed through canonicalUuid, whereas [id] embeds the raw manualEntryId.
     */
    public val manualEntryUuid: String? get() = canonicalUuid(manualEntryId)

    /**
     * A manual row with no account behind it. When `hasAccount` is true the
     * row is a manual seat of a real account; when it's absent, a missing
     * [personId] means no account.
     */
    public val isManualWithoutAccount: Boolean
        get() = isManual && (hasAccount?.let { !it } ?: (personId == null))

    /**
     * A null result from canonicalUuid gives no PersonID, so rows the server didn't resolve have
     * no person.
     */
    public val person: PersonID?
        get() = canonicalUuid(personId)?.let(::PersonID)

    /**
     * The display name without the homonym suffix (`" (n)"`) when the row
     * has a [homonymMark] and the name ends with that suffix.
     */
    public val baseName: String
        get() {
            // Without a mark the name is kept as-is, even if it ends in a parenthesized number.
            val mark = homonymMark ?: return displayName
            val suffix = " ($mark)"
            // Strips only the exact suffix for this mark, so "Ana (2)" with mark 2 becomes "Ana",
            // while "Ana (3)" with mark 2 stays whole.
            return if (displayName.endsWith(suffix)) displayName.dropLast(suffix.length) else displayName
        }
}
