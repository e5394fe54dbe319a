/*
 * Runs a fixed-pair classification bracket in which every pair plays each round against a pair
 * with the same win/loss history. recordBits turns scored results into a loss sequence for each
 * pair. generateNextRound groups pairs by that sequence and pairs them off. calculateStandings
 * reads a complete sequence as a binary number to give each pair its final place. The round count
 * is log2 of the pair count, which validate limits to a power of two of at least four pairs.
 */
package com.tellarex.engine

class MonradFormat(private val collator: NameCollator = NameCollator.default) : DynamicTournamentFormat {

    override val descriptor = FormatDescriptor(
        id = TournamentFormatID.MONRAD,
        name = "Monrad",
        shortName = "MON",
        shortDescription = "Parejas fijas · Cuadro de clasificación completa",
        requiresGender = false,
        requiresClubs = false,
        minimumPlayers = 8,
        maximumPlayers = 64,
        playerCountMultiple = 2,
        supportsRounds = true,
        supportsTimePerRound = true,
        supportsSessionDuration = false,
        hasFixedPairs = true,
        requiresExplicitWinner = true
    )

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()

        if (players.size < descriptor.minimumPlayers) {
            errors.add(FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size))
        }

        if (!isPowerOfTwoPairCount(players.size)) {
            errors.add(FormatValidationError.Custom("El número de parejas debe ser una potencia de dos (4, 8, 16, 32 parejas)"))
        }

        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    /**
     * Both the recommended and the maximum useful round counts equal the bracket depth, so 16
     * players make 8 pairs and 3 rounds.
     */
    override fun recommendedRounds(playerCount: Int): Int = log2PairCount(playerCount)

    override fun maxUsefulRounds(playerCount: Int): Int? = log2PairCount(playerCount)

    @Throws(TournamentGenerationError.InvalidPlayerCount::class)
    override fun generateNextRound(context: TournamentContext): Round {
        val pairs = fixedPairsFromList(context.players)
        // With fewer than two pairs no match can be formed.
        if (pairs.size < 2) throw TournamentGenerationError.InvalidPlayerCount()
        val bits = recordBits(pairs, context.completedRounds)

        // Pairs with the same win/loss record share a bracket
        val brackets = hashMapOf<String, MutableList<Int>>()
        for (index in pairs.indices) {
            // A pair with no decided match yet gets the empty key, so in the first round all pairs
            // share one bracket.
            val bracket = (bits[index] ?: emptyList()).joinToString("") { if (it) "1" else "0" }
            brackets.getOrPut(bracket) { mutableListOf() }.add(index)
        }

        val matches = mutableListOf<Match>()
        // Keys are sorted as strings, so among records of equal length the all-wins bracket such
        // as "00" comes out first.
        for (key in brackets.keys.sorted()) {
            // Within a bracket, pairs meet in pair-index order (first against second, third
            // against fourth). In a bracket of odd size the last pair gets no match this round.
            val group = brackets.getValue(key).sorted()
            var index = 0
            while (index + 1 < group.size) {
                matches.add(Match(pair1 = pairs[group[index]], pair2 = pairs[group[index + 1]]))
                index += 2
            }
        }

        return Round(number = context.nextRoundNumber, matches = matches, durationSeconds = context.config.timePerRoundSeconds)
    }

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> {
        val byPoints = StandingsAccumulator.accumulate(rounds, players)
        val pairs = fixedPairsFromList(players)
        val totalRounds = log2PairCount(players.size)
        // Only scored rounds feed the records, taken in round-number order so that the bit order
        // follows the order of play.
        val played = recordBits(pairs, rounds.filter { it.isScored }.sortedBy { it.number })
        // Until every pair has exactly totalRounds decided results, whether mid-tournament or
        // after a tied match, the standings fall back to interimOrder.
        if (totalRounds <= 0 || pairs.indices.any { (played[it]?.size ?: 0) != totalRounds }) {
            return byPoints.sortedWith(interimOrder)
        }
        // The loss bits read as a binary number give the final position
        val finishingPosition = hashMapOf<Any, Int>()
        for (index in pairs.indices) {
            // The first round is the most significant bit. With 3 rounds, win, loss, win gives
            // binary 010 = 2, which is third place counting from 0, and three wins give 0.
            val order = (played[index] ?: emptyList()).fold(0) { acc, lost -> acc * 2 + (if (lost) 1 else 0) }
            for (player in pairs[index]) finishingPosition[player.id] = order
        }
        // sortedBy is stable, so the two players of a pair share one position and keep their
        // points order. Players not found in any pair sort last.
        return byPoints.sortedBy { finishingPosition[it.player.id] ?: Int.MAX_VALUE }
    }

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> {
        // Empty standings yield no winners.
        val first = standings.firstOrNull() ?: return emptyList()
        // The player ranked second in the standings is reported as the partner.
        val second = if (standings.size > 1) standings[1].player else null
        return listOf(
            TournamentWinner(
                player = first.player,
                partner = second,
                category = TournamentWinner.Category.Overall,
                finalStanding = first
            )
        )
    }

    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= context.totalRounds

    private fun isPowerOfTwoPairCount(playerCount: Int): Boolean {
        // For 16 players there are 8 pairs, and 8 and 7 share no bits, so the check returns true.
        // For 12 players there are 6 pairs, and 6 and 5 gives 4, so it returns false.
        if (playerCount % 2 != 0) return false
        val pairs = playerCount / 2
        if (pairs < 4) return false
        return (pairs and (pairs - 1)) == 0
    }

    private fun log2PairCount(playerCount: Int): Int {
        // Halving rounds down, so 12 players give 6, 3, 1 and a result of 2. The result is never
        // below 1.
        var pairs = maxOf(1, playerCount / 2)
        var bits = 0
        while (pairs > 1) {
            pairs /= 2
            bits++
        }
        return maxOf(1, bits)
    }

    // Per pair index, one entry per decided match in round order: true for a loss
    private fun recordBits(pairs: List<List<Player>>, completedRounds: List<Round>): Map<Int, List<Boolean>> {
        // Each player id maps to its pair index, so a match is traced back to its pairs through
        // the first player on each side.
        val pairIndex = hashMapOf<Any, Int>()
        for (index in pairs.indices) {
            for (player in pairs[index]) pairIndex[player.id] = index
        }
        val bits = hashMapOf<Int, MutableList<Boolean>>()
        for (round in completedRounds.sortedBy { it.number }) {
            for (match in round.matches) {
                // Unscored and tied matches add no bit, which leaves both pairs one entry short.
                val s1 = match.scoresPair1 ?: continue
                val s2 = match.scoresPair2 ?: continue
                if (s1 == s2) continue
                val a = match.pair1.firstOrNull() ?: continue
                val b = match.pair2.firstOrNull() ?: continue
                val ia = pairIndex[a.id] ?: continue
                val ib = pairIndex[b.id] ?: continue
                val pair1Won = s1 > s2
                // The losing side gets true: if pair1 wins 6-3, pair1 appends false and pair2
                // appends true.
                bits.getOrPut(ia) { mutableListOf() }.add(!pair1Won)
                bits.getOrPut(ib) { mutableListOf() }.add(pair1Won)
            }
        }
        return bits
    }

    /**
     * The comparator is built once from the collator and is used only while the bracket is
     * incomplete.
     */
    private val interimOrder = pairOrderComparator(collator)
}
