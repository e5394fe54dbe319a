package com.tellarex.engine

/**
 * A tournament format whose rounds are produced one at a time.
 */
interface DynamicTournamentFormat : TournamentFormat {
    /**
     * Build the next round from the current tournament context.
     */
    @Throws(
        TournamentGenerationError.GenerationFailed::class,
        TournamentGenerationError.InvalidPlayerCount::class
    )
    fun generateNextRound(context: TournamentContext): Round
}
