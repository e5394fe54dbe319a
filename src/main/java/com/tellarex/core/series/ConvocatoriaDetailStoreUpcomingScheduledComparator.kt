/*
 * Orders tournament occurrences by their start instant alone, so sorting puts the earliest start
 * first.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.RemoteTournamentOccurrence

internal class UpcomingScheduledComparator : Comparator<RemoteTournamentOccurrence> {
    /**
     * Ties return zero, leaving equal-start occurrences in their input order under a stable sort.
     */
    override fun compare(a: RemoteTournamentOccurrence, b: RemoteTournamentOccurrence): Int =
        compareValues(a.startsAtInstant, b.startsAtInstant)
}
