/*
 * Runs a mixed-doubles ranking format in which each match puts one man and one woman on each side,
 * and points are scored per player. validate checks the roster for size, court fit, missing
 * genders and an equal number of men and women. generateNextRound orders each gender by the
 * current standings, trims both lists to what the courts can hold, and then crosses adjacent ranks
 * into matches. Standings come from StandingsAccumulator, and the tournament ends once
 * completedRounds reaches totalRounds.
 */
package com.tellarex.engine

class MixicanoFormat(private val collator: NameCollator = NameCollator.default) : DynamicTournamentFormat {

    override val descriptor = FormatDescriptor(
        id = TournamentFormatID.MIXICANO,
        name = "Mixicano",
        shortName = "MXI",
        shortDescription = "Parejas mixtas por ranking · Puntos individuales",
        requiresGender = true,
        requiresClubs = false,
        minimumPlayers = 4,
        maximumPlayers = 64,
        playerCountMultiple = 2,
        supportsRounds = true,
        supportsTimePerRound = true,
        supportsSessionDuration = false
    )

    /**
     * Every check runs and adds its own error instead of stopping at the first one, so a
     * three-player roster with one unassigned gender reports both problems.
     */
    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()

        if (players.size < descriptor.minimumPlayers) {
            errors.add(FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size))
        }

        courtCountError(players.size, config)?.let { errors.add(it) }

        val noGender = players.count { it.gender == null }
        if (noGender > 0) {
            errors.add(FormatValidationError.RequiresGenderAssignment(noGender))
        }

        // Players without a gender count toward neither total, so the balance check compares only
        // players who have an assigned gender.
        val males = players.count { it.gender == PlayerGender.MALE }
        val females = players.count { it.gender == PlayerGender.FEMALE }
        if (males != females) {
            errors.add(FormatValidationError.GenderImbalance(males, females))
        }

        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    override fun courtRange(playerCount: Int): IntRange = 1..CourtBalance.allCourts(playerCount)

    override fun recommendedRounds(playerCount: Int): Int = recommendedRounds(playerCount, null)

    override fun recommendedRounds(playerCount: Int, courtCount: Int?): Int {
        // Below the minimum the count falls back to playerCount - 1, but never below 1: 3 players
        // give 2, and 0 players give 1.
        if (playerCount < descriptor.minimumPlayers) return maxOf(1, playerCount - 1)
        return CourtBalance.equalizedRounds(
            playerCount - 1, playerCount - 1, playerCount,
            effectiveCourts(playerCount, courtCount),
        )
    }

    override fun generateNextRound(context: TournamentContext): Round {
        val players = context.players
        var males = players.filter { it.gender == PlayerGender.MALE }
        var females = players.filter { it.gender == PlayerGender.FEMALE }

        if (context.completedRounds.isNotEmpty()) {
            val standings = context.standings
            // Each gender list is rebuilt in standings order, and mapNotNull drops any player who
            // is missing from the standings. Before any round is complete, the roster order is
            // used as it stands.
            males = standings.mapNotNull { s -> males.firstOrNull { it.id == s.player.id } }
            females = standings.mapNotNull { s -> females.firstOrNull { it.id == s.player.id } }
        }

        // This is the number of players kept per gender, since each court needs two men and two
        // women: 3 courts with 5 men and 5 women give min(3, 5 / 2) * 2 = 4.
        val maxByCourt = minOf(effectiveCourts(players.size, context.config.courtCount), minOf(males.size, females.size) / 2) * 2
        males = MexicanoFormat.activePlayersKeeping(males, maxByCourt, context)
        females = MexicanoFormat.activePlayersKeeping(females, maxByCourt, context)

        val matches = mutableListOf<Match>()
        var index = 0
        // The loop walks both lists two ranks at a time and stops when the shorter list has fewer
        // than two players left.
        while (index + 1 < minOf(males.size, females.size)) {
            // Cross the ranking: each man plays with the woman of the other rank slot
            val pair1 = listOf(males[index], females[index + 1])
            // For ranks 1 and 2 this gives man 1 with woman 2 against man 2 with woman 1, so each
            // side holds one first-ranked and one second-ranked player.
            val pair2 = listOf(males[index + 1], females[index])
            matches.add(Match(pair1 = pair1, pair2 = pair2))
            index += 2
        }

        return Round(number = context.nextRoundNumber, matches = matches, durationSeconds = context.config.timePerRoundSeconds)
    }

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> =
        StandingsAccumulator.accumulate(rounds, players).sortedByDefaultOrder(collator)

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> = topOverallWinner(standings)

    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= context.totalRounds
}
