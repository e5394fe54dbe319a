package com.tellarex.engine

/**
 * Formats whose rounds are all generated at once by [generateAllRounds].
 */
interface StaticTournamentFormat : TournamentFormat {
    @Throws(
        TournamentGenerationError.GenerationFailed::class,
        TournamentGenerationError.InvalidPlayerCount::class
    )
    /**
     * Java callers must handle both declared errors as checked exceptions.
     */
    fun generateAllRounds(context: TournamentContext): List<Round>
}
