package com.tellarex.core.organizer

import com.tellarex.engine.CourtSide

/**
 * One match written down on the results sheet: the two pairs' scores and, in a team
 * clash, the court that won the clash. The pairs are the two entries on one court.
 */
public data class MatchScore(
    val matchId: String,
    val pair1: Int,
    val pair2: Int,
    val winner: CourtSide? = null,
)
