package com.tellarex.engine

/**
 * Mix Americano — parejas mixtas (un hombre y una mujer) que rotan cada ronda,
 * y cada jugador puntúa de forma individual.
 *
 * **Algoritmo de emparejado:** para la ronda `r` (0-indexado), se empareja al
 * hombre de índice `i` con la mujer de índice `(i + r) mod N` (siendo `N` el
 * número de hombres == número de mujeres, validado en `validate`). Así, en
 * `N` rondas consecutivas cada hombre forma pareja con cada mujer exactamente
 * una vez.
 */
class MixAmericanoFormat(
    private val collator: NameCollator = NameCollator.default,
) : StaticTournamentFormat {

    override val descriptor = FormatDescriptor(
        id = TournamentFormatID.AMERICANO_MEZCLA,
        name = "Mix Americano",
        shortName = "MXA",
        shortDescription = "Parejas mixtas que rotan · Puntos individuales",
        requiresGender = true,
        requiresClubs = false,
        minimumPlayers = 4,
        maximumPlayers = 64,
        playerCountMultiple = 2,
        supportsRounds = true,
        supportsTimePerRound = true,
        supportsSessionDuration = false,
    )

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()

        if (players.size < descriptor.minimumPlayers) {
            errors += FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size)
        }

        // Cada jugador necesita un género para poder formar parejas mixtas.
        val undefined = players.count { it.gender == null }
        if (undefined > 0) errors += FormatValidationError.RequiresGenderAssignment(undefined)

        // La rotación diagonal necesita exactamente tantos hombres como mujeres.
        val males = players.count { it.gender == PlayerGender.MALE }
        val females = players.count { it.gender == PlayerGender.FEMALE }
        if (males != females) errors += FormatValidationError.GenderImbalance(males, females)

        courtCountError(players.size, config)?.let { errors += it }

        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    override fun courtRange(playerCount: Int) = 1..CourtBalance.allCourts(playerCount)

    /**
     * With balanced genders this equals `N`, the rounds needed for every man to partner every
     * woman once; 8 players gives 4.
     */
    override fun recommendedRounds(playerCount: Int): Int = maxOf(1, playerCount / 2)

    override fun maxUsefulRounds(playerCount: Int): Int? = maxOf(1, playerCount / 2)

    // MARK: - Generación completa por adelantado

    override fun generateAllRounds(context: TournamentContext): List<Round> {
        val players = context.players
        val males = players.filter { it.gender == PlayerGender.MALE }
        val females = players.filter { it.gender == PlayerGender.FEMALE }
        val n = males.size
        // At least two pairs are needed to form one match.
        if (n < 2 || females.size != n) throw TournamentGenerationError.InvalidPlayerCount()

        // Número de parejas que juegan cada ronda (dos por pista).
        val pairsPerRound = minOf(effectiveCourts(players.size, context.config.courtCount), n / 2) * 2

        // La ronda `r` junta al hombre `i` con la mujer `(i + r) mod N`.
        // `rests` cuenta los descansos de cada jugador y `opponents` cuántas
        // veces se han enfrentado dos jugadores.
        val rests = HashMap<String, Int>()
        var restedLast: Set<String> = emptySet()
        val opponents = HashMap<String, HashMap<String, Int>>()
        val rounds = mutableListOf<Round>()

        for (r in 0 until maxOf(1, context.totalRounds)) {
            // Partners come from `r` alone, so past `N` rounds the pairings repeat.
            val pairs: List<List<Player>> = (0 until n).map { i -> listOf(males[i], females[(i + r) % n]) }
            val playing = pairsThatPlay(pairs, pairsPerRound, rests, restedLast)
            val matches = courts(playing, opponents)

            val playerIDs = matches.flatMap { it.pair1 + it.pair2 }.map { it.id }.toSet()
            // Anyone left out of a match this round counts as resting, including players not
            // placed in any pair.
            restedLast = players.map { it.id }.filter { it !in playerIDs }.toSet()
            restedLast.forEach { rests.merge(it, 1, Int::plus) }

            matches.forEach { m ->
                m.pair1.forEach { a ->
                    m.pair2.forEach { b ->
                        opponents.getOrPut(a.id) { HashMap() }.merge(b.id, 1, Int::plus)
                        // Recorded in both directions so the lookup in `courts` works whichever
                        // pair comes first.
                        opponents.getOrPut(b.id) { HashMap() }.merge(a.id, 1, Int::plus)
                    }
                }
            }

            rounds += Round(number = r + 1, matches = matches, durationSeconds = context.config.timePerRoundSeconds)
        }

        return rounds
    }

    // MARK: - Clasificación

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> =
        StandingsAccumulator.accumulate(rounds, players).sortedByDefaultOrder(collator)

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> =
        topOverallWinner(standings)

    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= context.totalRounds

    companion object {
        /**
         * Qué parejas juegan en esta ronda: descansan primero las que no
         * descansaron en la anterior y, después, las que menos han esperado.
         */
        fun pairsThatPlay(
            pairs: List<List<Player>>,
            keeping: Int,
            rests: Map<String, Int>,
            restedLast: Set<String>,
        ): List<List<Player>> {
            // Number of pairs that must sit out; if every pair fits on court, all play.
            val positions = pairs.size - keeping
            if (positions <= 0) return pairs
            fun wait(i: Int) = pairs[i].map { rests[it.id] ?: 0 }
            // Sorting is ascending, so pairs with no one who sat out last round come first, then
            // those with the fewest rests (highest individual count, then total), then list order
            // to keep it deterministic; the first `positions` of them sit out.
            val byRest = pairs.indices.sortedWith(
                compareBy(
                    { pairs[it].any { p -> p.id in restedLast } },
                    { wait(it).max() },
                    { wait(it).sum() },
                    { it },
                ),
            )
            val resting = byRest.take(positions).toSet()
            return pairs.indices.filter { it !in resting }.map { pairs[it] }
        }

        /** Emparejamiento greedy que evita repetir rivales. */
        fun courts(pairs: List<List<Player>>, opponents: Map<String, Map<String, Int>>): List<Match> {
            val remaining = pairs.toMutableList()
            val matches = mutableListOf<Match>()
            while (remaining.size >= 2) {
                val a = remaining.removeAt(0)
                // Counts earlier meetings over all four player-to-player crossings of the two
                // pairs; 0 means none of them have faced each other.
                val scores = remaining.map { b -> a.sumOf { x -> b.sumOf { y -> opponents[x.id]?.get(y.id) ?: 0 } } }
                // `minBy` keeps the first minimum, so ties go to the earliest remaining pair. With
                // an odd count, the last pair gets no match.
                val index = scores.indices.minBy { scores[it] }
                matches += Match(pair1 = a, pair2 = remaining.removeAt(index))
            }
            return matches
        }
    }
}
