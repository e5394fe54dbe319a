/*
 * Serializable name conflict whose computed properties pick the first manual member and the
 * members with accounts, then decide whether merging or renaming applies.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOccurrenceNameConflict(
    val nameKey: String,
    val displayName: String,
    @Serializable(with = OccurrenceNameConflictKindSerializer::class)
    val kind: OccurrenceNameConflictKind,
    val members: List<RemoteNameConflictMember>
) {
    val id: String get() = nameKey
    val manualMember: RemoteNameConflictMember?
        get() = members.firstOrNull(RemoteNameConflictMember::isManual)
    val accountMembers: List<RemoteNameConflictMember>
        get() = members.filter(RemoteNameConflictMember::hasAccount)
    /**
     * Merging needs a MANUAL conflict, a manual member with a manualEntryUuid, and exactly one
     * account member, so zero or two account members give false.
     */
    val canMergeAsSamePerson: Boolean
        get() = kind == OccurrenceNameConflictKind.MANUAL &&
            manualMember?.manualEntryUuid != null &&
            accountMembers.size == 1
    /**
     * This is the merge check without the account-member count.
     */
    val canRenameManualEntry: Boolean
        get() = kind == OccurrenceNameConflictKind.MANUAL &&
            manualMember?.manualEntryUuid != null
}
