/*
 * Holds one match's outcome: the winning court side and two scores.
 */
package com.tellarex.engine

data class MatchResult(
    val winnersCourtSide: CourtSide,
    val score1: Int,
    val score2: Int,
)
