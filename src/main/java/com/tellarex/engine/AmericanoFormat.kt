/*
 * Builds Americano tournaments by checking the roster and court count, asking AmericanoScheduler
 * for every round at once as player-index court assignments, and mapping those indices back onto
 * the player list. The round helpers cap how many rounds are worth playing by how many distinct
 * partnerships the usable courts can host. everyonePartnersEveryoneOnce reruns the scheduler to
 * test whether a schedule pairs every two players exactly once. Standings are accumulated match
 * points sorted with the injected collator, and the tournament ends when completed rounds reach
 * the planned total.
 */
package com.tellarex.engine

/**
 * Americano: partnerships rotate every round and points are individual.
 *
 * All rounds are generated up front by [AmericanoScheduler]; the winner is the
 * top overall standing.
 */
class AmericanoFormat(
    private val collator: NameCollator = NameCollator.default
) : StaticTournamentFormat {

    override val descriptor = FormatDescriptor(
        id                   = TournamentFormatID.AMERICANO,
        name          = "Americano",
        shortName            = "AMR",
        shortDescription             = "Parejas rotan cada ronda · Puntos individuales",
        requiresGender          = false,
        requiresClubs         = false,
        minimumPlayers       = 4,
        maximumPlayers       = 64,
        playerCountMultiple     = 4,
        supportsRounds   = true,
        supportsTimePerRound  = true,
        supportsSessionDuration             = false
    )

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()
        if (players.size < descriptor.minimumPlayers) {
            errors.add(FormatValidationError.InsufficientPlayers(
                descriptor.minimumPlayers, players.size))
        }
        courtCountError(players.size, config)?.let(errors::add)
        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    override fun generateAllRounds(context: TournamentContext): List<Round> {
        val players = context.players
        if (players.size < descriptor.minimumPlayers) {
            throw TournamentGenerationError.InvalidPlayerCount()
        }
        val effectiveCourts = effectiveCourts(players.size, context.config.courtCount)
        val engineRounds = AmericanoScheduler.schedule(
            players.size, context.totalRounds, effectiveCourts)
        // An empty schedule is reported as a failure rather than producing a tournament with no
        // rounds.
        if (engineRounds.isEmpty()) throw TournamentGenerationError.GenerationFailed()

        // Round numbers start at 1, and scheduler indices are positions in context.players, so
        // this list must be in the same order the scheduler was given.
        return engineRounds.mapIndexed { roundIndex, courts ->
            Round(
                number          = roundIndex + 1,
                matches              = courts.map { c ->
                    Match(
                        pair1 = listOf(players[c.pair1.first], players[c.pair1.second]),
                        pair2 = listOf(players[c.pair2.first], players[c.pair2.second])
                    )
                },
                durationSeconds      = context.config.timePerRoundSeconds
            )
        }
    }

    override fun courtRange(playerCount: Int) = 1..CourtBalance.allCourts(playerCount)

    override fun recommendedRounds(playerCount: Int) = recommendedRounds(playerCount, null)

    override fun recommendedRounds(playerCount: Int, courtCount: Int?): Int {
        // Below the minimum it falls back to playerCount - 1, but never less than 1: 3 players
        // give 2 and 0 players give 1.
        if (playerCount < descriptor.minimumPlayers) return maxOf(1, playerCount - 1)
        return CourtBalance.equalizedRounds(maxUsefulRounds(playerCount), playerCount - 1,
            playerCount, effectiveCourts(playerCount, courtCount))
    }

    override fun maxUsefulRounds(playerCount: Int): Int {
        // An even count gives n - 1 rounds and an odd count gives n: 8 gives 7 and 9 gives 9. The
        // maxOf turns 0 players (even, so -1) into 0.
        val swissMaximum = if (playerCount % 2 == 0) playerCount - 1 else playerCount
        return maxOf(0, swissMaximum)
    }

    override fun maxUsefulRounds(playerCount: Int, courtCount: Int?): Int {
        val effectiveCourts = effectiveCourts(playerCount, courtCount)
        if (playerCount >= descriptor.minimumPlayers &&
            effectiveCourts < CourtBalance.allCourts(playerCount)) {
            // With fewer courts: all distinct partnerships divided by the
            // two partnerships each court holds per round.
            return playerCount * (playerCount - 1) / (effectiveCourts * 4)
        }
        return maxUsefulRounds(playerCount)
    }

    fun everyonePartnersEveryoneOnce(
        playerCount: Int,
        rounds: Int,
        courtCount: Int? = null
    ): Boolean {
        if (playerCount < descriptor.minimumPlayers ||
            rounds < 1
        ) return false
        val engineRounds = AmericanoScheduler.schedule(playerCount, rounds,
            effectiveCourts(playerCount, courtCount))
        // The table counts how often each two players partner, and both cells are incremented, so
        // [a][b] and [b][a] always agree.
        val partnerships = Array(playerCount) { IntArray(playerCount) }
        engineRounds.flatten().forEach { court ->
            listOf(court.pair1, court.pair2).forEach { (a, b) ->
                partnerships[a][b] += 1
                partnerships[b][a] += 1
            }
        }
        // This passes only if every pair of distinct players has a count of exactly 1, so a
        // missing or repeated partnership fails.
        return (0 until playerCount).all { player ->
            (0 until playerCount).all { other ->
                player == other || partnerships[player][other] == 1
            }
        }
    }

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> =
        StandingsAccumulator.accumulate(rounds, players).sortedByDefaultOrder(collator)

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> =
        topOverallWinner(standings)

    /**
     * The check uses >=, so completing more rounds than planned still counts as complete.
     */
    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= context.totalRounds
}
