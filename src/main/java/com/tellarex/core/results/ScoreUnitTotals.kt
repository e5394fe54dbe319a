package com.tellarex.core.results

/** Points won and conceded, counted in score units. */
data class ScoreUnitTotals(val pointsFor: Int, val pointsAgainst: Int)
