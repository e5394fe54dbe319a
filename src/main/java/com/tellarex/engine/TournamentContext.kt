package com.tellarex.engine

/** Snapshot of a tournament: its players, completed rounds, standings and config. */
data class TournamentContext(
    val players: List<Player>,
    val completedRounds: List<Round>,
    val standings: List<Standing>,
    val config: TournamentConfig,
    val totalRounds: Int,
) {
    val nextRoundNumber get() = completedRounds.size + 1
    /**
     * Clamped at zero so finishing more rounds than totalRounds never yields a negative count.
     */
    val roundsRemaining get() = maxOf(0, totalRounds - completedRounds.size)
}
