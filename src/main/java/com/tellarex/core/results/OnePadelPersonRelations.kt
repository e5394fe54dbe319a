package com.tellarex.core.results

/**
 * One person relation: shared records against (opposed sides) and together (same side), with a
 * [Status] telling whether they are available.
 */
data class OnePadelPersonRelations(
    val status: Status,
    val against: OnePadelRelationRecord?,
    val together: OnePadelRelationRecord?,
) {
    /**
     * Why the relation resolves as it does.
     */
    enum class Status { AVAILABLE, VIEWER_UNLINKED, SAME_PERSON }

    /**
     * The when has no else branch, so a new kind fails to compile until it is mapped here.
     */
    fun record(kind: OnePadelRelationKind): OnePadelRelationRecord? = when (kind) {
        // Returns the stored record as is; status is not consulted.
        OnePadelRelationKind.AGAINST -> against
        OnePadelRelationKind.TOGETHER -> together
    }

    /**
     * True when neither side holds a record.
     */
    val isEmpty: Boolean get() = against == null && together == null

    /**
     * The relation kinds in display order, decided by [OnePadelPersonRelationsBuilder] from the
     * games played on each side (0 for a missing record).
     */
    val order: List<OnePadelRelationKind>
        get() = OnePadelPersonRelationsBuilder.order(against?.played ?: 0, together?.played ?: 0)
}
