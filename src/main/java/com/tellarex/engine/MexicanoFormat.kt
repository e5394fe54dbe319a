/*
 * Plans Mexicano rounds by ranking players, trimming the field to fit the courts and cutting the
 * ranking into consecutive groups of four, each of which becomes one match. generateNextRound runs
 * orderedPlayers, effectiveCourts, activePlayers and buildMatches in that order, reading the
 * completed rounds and standings from the context. Before any round is completed the registration
 * order is used, and after that the current standings order is used. Who sits out depends on how
 * often each player has already rested or played. Standings come from StandingsAccumulator, and
 * winners come from topOverallWinner.
 */
package com.tellarex.engine

/**
 * Mexicano: pairs are formed from the current ranking; points are counted per player.
 */
class MexicanoFormat(
    private val collator: NameCollator = NameCollator.default,
) : DynamicTournamentFormat {

    override val descriptor: FormatDescriptor = FormatDescriptor(
        id = TournamentFormatID.MEXICANO,
        name = "Mexicano",
        shortName = "MEX",
        shortDescription = "Parejas por ranking · Puntos individuales",
        requiresGender = false,
        requiresClubs = false,
        minimumPlayers = 4,
        maximumPlayers = 64,
        playerCountMultiple = 4,
        supportsRounds = true,
        supportsTimePerRound = true,
        false,
    )

    override fun courtRange(playerCount: Int): IntRange =
        1..CourtBalance.allCourts(playerCount)

    /**
     * Passes no court count, so effectiveCourts decides the courts.
     */
    override fun recommendedRounds(playerCount: Int): Int = recommendedRounds(playerCount, courtCount = null)

    /**
     * Otherwise the base is n-1 rounds, which CourtBalance.equalizedRounds may adjust for the
     * courts in use; for example, 8 players start from a base of 7.
     */
    override fun recommendedRounds(playerCount: Int, courtCount: Int?): Int {
        // Below the minimum, fall back to n-1 rounds (at least one).
        if (playerCount < descriptor.minimumPlayers) return maxOf(1, playerCount - 1)
        return CourtBalance.equalizedRounds(
            base = playerCount - 1,
            fallback = playerCount - 1,
            playerCount = playerCount,
            courts = effectiveCourts(playerCount, courtCount),
        )
    }

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()
        if (players.size < descriptor.minimumPlayers) {
            errors.add(FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size))
        }
        // Both checks always run, so the result can carry the player error and the court error
        // together.
        courtCountError(players.size, config)?.let { errors.add(it) }
        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    override fun generateNextRound(context: TournamentContext): Round {
        val ordered = orderedPlayers(context)
        val courts = effectiveCourts(ordered.size, context.config.courtCount)
        // At most courts*4 players are kept; if fewer are ranked, everyone plays.
        val active = activePlayers(ordered, courts, context)
        val matches = buildMatches(active, context.config.mexicanoPairingMode)
        return Round(
            number = context.nextRoundNumber,
            matches = matches,
            durationSeconds = context.config.timePerRoundSeconds,
        )
    }

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> =
        StandingsAccumulator.accumulate(rounds, players).sortedByDefaultOrder(collator)

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> =
        topOverallWinner(standings)

    /**
     * The tournament ends once the number of completed rounds reaches totalRounds.
     */
    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= context.totalRounds

    /** Players in standings order; registration order before the first round is played. */
    private fun orderedPlayers(context: TournamentContext): List<Player> =
        if (context.completedRounds.isEmpty()) context.players
        else context.standings.map { it.player }

    /**
     * Players 0-3 fill the first match and players 4-7 the second; a remainder of fewer than four
     * gets no match.
     */
    private fun buildMatches(players: List<Player>, mode: MexicanoPairingMode): List<Match> =
        (0 until players.size / 4).flatMap { i ->
            val (p1, p2, p3, p4) = listOf(
                players[i * 4], players[i * 4 + 1], players[i * 4 + 2], players[i * 4 + 3],
            )
            when (mode) {
                // With ranks 1-4 in a group, ranks 1 and 3 play ranks 2 and 4.
                MexicanoPairingMode.RANK1_AND3 -> listOf(
                    Match(pair1 = listOf(p1, p3), pair2 = listOf(p2, p4))
                )
                // Ranks 1 and 4 play ranks 2 and 3, which pairs the strongest with the weakest.
                MexicanoPairingMode.RANK1_AND4 -> listOf(
                    Match(pair1 = listOf(p1, p4), pair2 = listOf(p2, p3))
                )
            }
        }

    companion object {
        /** Keeps as many players as fit on [courts] courts; the rest sit out. */
        fun activePlayers(ranked: List<Player>, courts: Int, context: TournamentContext): List<Player> =
            activePlayersKeeping(ranked, courts * 4, context)

        /**
         * Keeps [keeping] players; those who have rested least sit out first.
         */
        fun activePlayersKeeping(ranked: List<Player>, keeping: Int, context: TournamentContext): List<Player> {
            // For example, 10 ranked players on 2 courts keep 8, so 2 sit out.
            val excess = ranked.size - keeping
            if (excess <= 0) return ranked
            val restCount = HashMap<String, Int>()
            val played = HashMap<String, Int>()
            // Only players in ranked are counted. restCount gets rounds a player was absent from,
            // and played gets rounds the player appeared in.
            for (round in context.completedRounds) {
                // Ids of everyone who played any match in this round.
                val inRound = round.matches.flatMap { it.pair1 + it.pair2 }.map { it.id }.toSet()
                for (player in ranked) {
                    if (player.id in inRound) played.merge(player.id, 1, Int::plus)
                    else restCount.merge(player.id, 1, Int::plus)
                }
            }
            val currentRank = HashMap<String, Int>()
            // If an id appears more than once, only its first position counts.
            for ((index, player) in ranked.withIndex()) if (player.id !in currentRank) currentRank[player.id] = index
            val originalRank = HashMap<String, Int>()
            for ((index, player) in context.players.withIndex()) if (player.id !in originalRank) originalRank[player.id] = index
            // Players are sorted by fewest rests, then most rounds played, then worst current
            // rank, then latest original position, and the first excess players sit out. For
            // example, between two players who have never rested, the one who has played 3 rounds
            // sits out before the one who has played 2.
            val resting = ranked
                .sortedWith(compareBy({ restCount[it.id] ?: 0 }, { -(played[it.id] ?: 0) },
                    { -(currentRank[it.id] ?: 0) }, { -(originalRank[it.id] ?: 0) })) // ties: lowest ranked, then latest in the original list
                .take(excess)
                .map { it.id }
                .toSet()
            // The remaining players keep their ranking order, which buildMatches relies on.
            return ranked.filter { it.id !in resting }
        }
    }
}
