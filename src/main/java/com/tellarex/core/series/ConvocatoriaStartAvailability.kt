package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry

/**
 * Whether a scheduled occurrence may be started — and why not.
 */
sealed interface ConvocatoriaStartAvailability {
    /** The roster has [players] players and no name conflicts. */
    data class Ready(val players: Int) : ConvocatoriaStartAvailability

    /** The roster carries name conflicts still to be settled. */
    data class NameConflicts(val count: Int) : ConvocatoriaStartAvailability

    /** Nobody is on the roster. */
    data object EmptyRoster : ConvocatoriaStartAvailability

    /** The occurrence is not scheduled. */
    data object NotOpen : ConvocatoriaStartAvailability

    /** Whether the start button is shown, even when it cannot start yet. */
    val showsStartButton: Boolean
        get() = this is Ready || this is NameConflicts

    /**
     * Only Ready can start. NameConflicts shows the button but leaves it unable to start.
     */
    val canStart: Boolean get() = this is Ready

    companion object {
        fun of(
            roster: List<RemoteOccurrenceRosterEntry>,
            conflicts: List<RemoteOccurrenceNameConflict>,
            isScheduled: Boolean,
        ): ConvocatoriaStartAvailability = when {
            // Checked in order: an unscheduled occurrence is NotOpen whatever its roster holds,
            // and an empty roster with conflicts reads EmptyRoster, not NameConflicts.
            !isScheduled -> NotOpen
            roster.isEmpty() -> EmptyRoster
            conflicts.isNotEmpty() -> NameConflicts(conflicts.size)
            else -> Ready(roster.size)
        }
    }
}
