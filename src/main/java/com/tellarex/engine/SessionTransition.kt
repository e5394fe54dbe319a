package com.tellarex.engine

/**
 * Action emitted by a [SessionBasedTournamentFormat] after processing a
 * match result.
 */
data class SessionTransition(
    /** Pair that won the match. */
    val winnerPair: Pair,
    /** Players who lost the match. */
    val loserPlayers: List<Player>,
    /** Next pair from the queue, if any. */
    val nextPairFromQueue: Pair?,
    /** Court assignment to create for the next match. */
    val updatedCourtAssignment: CourtAssignment,
)
