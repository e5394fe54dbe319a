package com.tellarex.core.results

/** A finishing place out of a field of [of]. */
data class TournamentFinish(val place: Int, val of: Int)
