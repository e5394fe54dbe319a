package com.tellarex.engine

/**
 * A tournament format — scoring and winner rules.
 * Allows `AmericanoFormat`, `MexicanoFormat`, etc., to implement different
 * pairing/scoring strategies.
 */
interface TournamentFormat {
    /** Static metadata about this format. */
    val descriptor: FormatDescriptor

    /** Returns `true` when enough rounds have been played to constitute a complete tournament. */
    fun isComplete(context: TournamentContext): Boolean

    /** Aggregates per-player scores from completed rounds into a standings table. */
    fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing>

    /** Picks the winners from final standings. */
    fun determineWinners(standings: List<Standing>): List<TournamentWinner>

    /** Recommended total round count for [playerCount] players. */
    fun recommendedRounds(playerCount: Int): Int = maxOf(1, playerCount - 1)

    /** Theoretical maximum useful rounds, or null when effectively unbounded. */
    fun maxUsefulRounds(playerCount: Int): Int? = null

    /** Structured config validation. */
    fun validate(players: List<Player>, config: TournamentConfig): ValidationResult

    /** Inclusive range of valid court counts for this player count. */
    fun courtRange(playerCount: Int): IntRange {
        // The default allows exactly one court count: every court the player count can fill.
        val all = CourtBalance.allCourts(playerCount)
        return all..all
    }

    /** Variant-aware recommended rounds (defaults delegate to the simple estimate). */
    fun recommendedRounds(playerCount: Int, courtCount: Int?): Int = recommendedRounds(playerCount)

    /** Variant-aware maximum useful rounds (defaults delegate to the simple estimate). */
    fun maxUsefulRounds(playerCount: Int, courtCount: Int?): Int? = maxUsefulRounds(playerCount)

    /** Validates a requested court count, returning an error when out of range. */
    fun courtCountError(playerCount: Int, config: TournamentConfig): FormatValidationError? {
        // A null request means the user set no court count, so there is nothing to reject.
        val requested = config.courtCount ?: return null
        val range = courtRange(playerCount)
        if (requested in range) return null
        return FormatValidationError.CourtCountOutOfRange(range.first, range.last)
    }

    /** Resolves the effective court count, preferring the (clamped) user request. */
    fun effectiveCourts(playerCount: Int, requested: Int?): Int {
        val range = courtRange(playerCount)
        // An out-of-range request is clamped rather than rejected; with range 2..3, a request of 5
        // gives 3. No request gives the largest allowed count.
        return if (requested != null) requested.coerceIn(range.first, range.last) else range.last
    }
}
