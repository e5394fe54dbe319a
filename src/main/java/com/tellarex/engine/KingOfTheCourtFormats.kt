/*
 * Higher score wins for pair 1; a tie goes to the recorded winning side.
 */
package com.tellarex.engine

internal fun pair1WonByScore(result: MatchResult): Boolean =
    if (result.score1 != result.score2) result.score1 > result.score2
    else result.winnersCourtSide == com.tellarex.engine.CourtSide.PAIR1
