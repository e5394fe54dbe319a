package com.tellarex.core.results

import com.tellarex.engine.PersonID

/** Aggregated head-to-head for one ordered pair. */
data class HeadToHeadRecord(
    val personA: PersonID,
    val personB: PersonID,
    val wins: Int,
    val losses: Int,
    val ties: Int,
    val meetings: List<HeadToHeadMeeting>,
    /** Net point differential across meetings, or null. */
    val aggregatePointDiff: Int?,
) {
    /**
     * Counted from the tallies rather than meetings.size; 3 wins, 1 loss and 2 ties give 6.
     */
    val matchesPlayed: Int get() = wins + losses + ties
}
