package com.tellarex.engine

/**
 * The nowEpochMillis default reads the system clock; passing it explicitly fixes the time checked.
 */
interface SessionBasedTournamentFormat : TournamentFormat {
    /**
     * Called when a match on a court ends.
     * Determines winners/losers and the next court assignment.
     */
    fun processMatchResult(courtIndex: Int, result: MatchResult, context: SessionContext): SessionTransition

    /** Whether the session should end. */
    fun isSessionComplete(context: SessionContext, nowEpochMillis: Long = System.currentTimeMillis()): Boolean
}
