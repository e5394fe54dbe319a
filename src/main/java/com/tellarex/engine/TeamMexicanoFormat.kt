/*
 * Generates Team Mexicano rounds for fixed pairs built from consecutive entries of the player
 * list. The first round seats pairs in list order, and later rounds reorder them by standings
 * through rankedPairs. When there are more pairs than court slots, activePairs removes the resting
 * pairs, and neighbouring pairs in the remaining list meet. Standings and winners come from
 * RoundRobinFixedFormat, using the same collator.
 */
package com.tellarex.engine

/**
 * Team Mexicano. Fixed pairs; after the first round, pairs are matched by their
 * current ranking.
 */
class TeamMexicanoFormat(
    private val collator: NameCollator = NameCollator.default
) : DynamicTournamentFormat {

    override val descriptor = FormatDescriptor(
        TournamentFormatID.TEAM_MEXICANO,
        "Team Mexicano",
        "TMX",
        "Parejas fijas \u00b7 Cruces por ranking",
        false,
        false,
        4,
        64,
        2,
        true,
        true,
        false,
        true
    )

    /**
     * Allows one court per four players and never fewer than one, so 10 players allow 1..2 courts.
     */
    override fun courtRange(playerCount: Int) = 1..maxOf(1, playerCount / 4)
    /**
     * Gives one round fewer than the number of pairs, with at least one: 10 players make 5 pairs
     * and 4 rounds.
     */
    override fun recommendedRounds(playerCount: Int) = maxOf(1, (playerCount / 2) - 1)

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()
        if (players.size < descriptor.minimumPlayers)
            errors += FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size)
        // Fixed pairs need an even player count, and every error is collected instead of returning
        // on the first one.
        if (players.size % 2 != 0) errors += FormatValidationError.PlayerCountNotMultiple(2)
        courtCountError(players.size, config)?.let { errors += it }
        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    override fun generateNextRound(context: TournamentContext): Round {
        val pairs = pairs(context.players)
        // Fewer than two pairs, as with three players, cannot form a single match.
        if (pairs.size < 2) throw TournamentGenerationError.InvalidPlayerCount()

        val ordered = if (context.completedRounds.isEmpty()) {
            pairs // initial seating by given pair order (fixed pairs)
        } else {
            rankedPairs(pairs, context.standings)
        }
        val active = activePairs(
            ordered,
            pairs,
            effectiveCourts(context.players.size, context.config.courtCount) * 2,
            context.completedRounds
        )
        // Neighbouring pairs meet, first against second and so on, and with an odd count the last
        // pair gets no match.
        val matches = (0 until active.size - 1 step 2).map { i ->
            Match(pair1 = active[i], pair2 = active[i + 1])
        }
        return Round(
            number = context.nextRoundNumber,
            matches = matches,
            durationSeconds = context.config.timePerRoundSeconds
        )
    }

    override fun calculateStandings(
        rounds: List<Round>,
        players: List<Player>
    ): List<Standing> {
        // Per-player totals are accumulated from all rounds and then ranked with the round-robin
        // ordering.
        val stats = StandingsAccumulator.accumulate(rounds, players)
        return RoundRobinFixedFormat(collator).ranked(stats, players, rounds)
    }

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> =
        RoundRobinFixedFormat(collator).determineWinners(standings)

    /**
     * Counts as done once the completed rounds reach the configured total.
     */
    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= context.totalRounds

    companion object {
        /**
         * Consecutive players form a pair and a trailing odd player is left out, so five players
         * give two pairs.
         */
        fun pairs(players: List<Player>): List<List<Player>> =
            (0 until players.size - 1 step 2).map { i -> listOf(players[i], players[i + 1]) }

        fun rankedPairs(pairs: List<List<Player>>, standings: List<Standing>): List<List<Player>> {
            // Order pairs by their best-ranked member; unranked pairs go last, ties keep the given order.
            val standingOf = HashMap<String, Int>()
            // A player's position in the standings is its rank, and putIfAbsent keeps the first
            // position for a repeated id; a pair with members at positions 3 and 0 sorts with key
            // 0.
            standings.forEachIndexed { idx, s -> standingOf.putIfAbsent(s.player.id, idx) }
            return pairs.withIndex().sortedWith(
                compareBy<IndexedValue<List<Player>>>(
                    { it.value.mapNotNull { p -> standingOf[p.id] }.minOrNull() ?: Int.MAX_VALUE },
                    { it.index }
                )
            ).map { it.value }
        }

        fun activePairs(
            ranked: List<List<Player>>,
            drawOrder: List<List<Player>>,
            keeping: Int,
            rounds: List<Round>
        ): List<List<Player>> {
            // A pair is identified only by its first player's id.
            fun key(pair: List<Player>) = pair[0].id

            val sitOutCount = ranked.size - keeping
            if (sitOutCount <= 0) return ranked

            val sitOuts = HashMap<String, Int>()
            val played = HashMap<String, Int>()
            val satOutLastRound = HashSet<String>()
            // A pair counts as played in a round when its first player appears in any match;
            // otherwise it rested, and a rest in the final round is noted separately.
            rounds.forEachIndexed { roundIndex, round ->
                val playedIds = round.matches.flatMap { it.pair1 + it.pair2 }.map { it.id }.toSet()
                for (pair in ranked) {
                    if (key(pair) in playedIds) {
                        played.merge(key(pair), 1, Int::plus)
                        continue
                    }
                    sitOuts.merge(key(pair), 1, Int::plus)
                    if (roundIndex == rounds.size - 1) satOutLastRound.add(key(pair))
                }
            }

            val rankIndex = HashMap<String, Int>()
            ranked.forEachIndexed { idx, pair -> rankIndex.putIfAbsent(key(pair), idx) }
            val drawIndex = HashMap<String, Int>()
            drawOrder.forEachIndexed { idx, pair -> drawIndex.putIfAbsent(key(pair), idx) }

            // Pairs that rest: not rested last round, fewest rests, most games played,
            // then lowest ranked and latest in the draw.
            val resting = ranked.sortedWith(
                compareBy<List<Player>>(
                    { key(it) in satOutLastRound },
                    { sitOuts[key(it)] ?: 0 },
                    { -(played[key(it)] ?: 0) },
                    { -(rankIndex[key(it)] ?: 0) },
                    { -(drawIndex[key(it)] ?: 0) }
                )
            ).take(sitOutCount).map { key(it) }.toSet()
            // Remaining pairs keep their ranked order, so five pairs with four slots drop only the
            // single pair chosen above.
            return ranked.filter { key(it) !in resting }
        }
    }
}
