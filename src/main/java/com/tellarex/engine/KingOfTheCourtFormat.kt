/*
 * Runs the court ladder in two ways. generateNextRound builds the first round from
 * KOCLadder.opening; each later round comes from the previous round's outcomes, the waiting queue
 * rebuilt from the completed rounds, and the current standings order. processMatchResult handles a
 * single court result inside a timed session and keeps both pairs on that court. Validation checks
 * only the minimum player count from the descriptor. Standings come from StandingsAccumulator
 * sorted with the collator, and winners come from topOverallWinner.
 */
package com.tellarex.engine

// ─────────────────────────────────────────────────────────────────────────────
// KING OF THE COURT FORMAT
//
// Court ladder built by KOCLadder. It runs either round by round
// (generateNextRound) or as a session fed one court result at a time
// (processMatchResult).
// ─────────────────────────────────────────────────────────────────────────────

class KingOfTheCourtFormat(
    private val collator: NameCollator = NameCollator.default
) : DynamicTournamentFormat, SessionBasedTournamentFormat {

    /**
     * The upper bound is whatever allCourts allows, and the lower bound is 2 unless fewer courts
     * fit. For example, 3 allowed courts gives 2..3, while 1 allowed court gives 1..1.
     */
    override fun courtRange(playerCount: Int): IntRange {
        val maxC = CourtBalance.allCourts(playerCount)
        return IntRange(minOf(2, maxC), maxC)
    }

    /**
     * The result is never below 4 and grows with the effective court count. For example, 6 courts
     * gives 6 rounds and 2 courts gives 4.
     */
    override fun recommendedRounds(playerCount: Int, courtCount: Int?): Int =
        maxOf(4, effectiveCourts(playerCount, courtCount))

    /**
     * Passes no requested court count, so effectiveCourts picks the number.
     */
    override fun recommendedRounds(playerCount: Int): Int =
        recommendedRounds(playerCount, courtCount = null)

    /**
     * validate reads minimumPlayers from this descriptor.
     */
    override val descriptor = FormatDescriptor(
        TournamentFormatID.KING_OF_THE_COURT,
        "King of the Court",
        "KOC",
        "Escalera de pistas · Parejas cambian cada ronda",
        false,
        false,
        8,
        null,
        null,
        true,
        true,
        false,
        false,
        true,
    )

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        // The config is not examined. Too few players gives a single InsufficientPlayers error
        // carrying the required and actual counts.
        if (players.size < descriptor.minimumPlayers) {
            return ValidationResult.Invalid(
                listOf(FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size))
            )
        }
        return ValidationResult.Valid
    }

    // ── Round engine ──

    @Throws(
        TournamentGenerationError.GenerationFailed::class,
        TournamentGenerationError.InvalidPlayerCount::class,
    )
    override fun generateNextRound(context: TournamentContext): Round {
        val players = context.players
        val prev = context.completedRounds.lastOrNull()
        // The first round is generated when no round has been completed yet.
        val courts: List<KOCCourt> = if (prev == null) {
            KOCLadder.opening(players, effectiveCourts(players.size, context.config.courtCount)).courts
        } else {
            // Every completed round must be a ladder round. On failure the message lambda itself
            // throws, so GenerationFailed escapes instead of IllegalArgumentException.
            require(context.completedRounds.all { KOCLadder.isLadderRound(it) }) {
                throw TournamentGenerationError.GenerationFailed()
            }
            // A null outcome for the last round cannot be advanced and fails generation.
            val outcomes = KOCLadder.outcomes(prev)
                ?: throw TournamentGenerationError.GenerationFailed()
            // The queue is rebuilt as it stood before the last completed round. For example, after
            // 3 rounds beforeRound is 2.
            KOCLadder.next(
                after = KOCLadder.courts(prev),
                outcomes = outcomes,
                queue = KOCLadder.queue(
                    beforeRound = context.completedRounds.size - 1,
                    players = players,
                    rounds = context.completedRounds,
                ),
                ranking = context.standings.map { it.player.id },
                fixedPairs = context.config.kocPartnerMode == KOCPartnerMode.FIXED,
            ).courts
        }

        // An empty ladder means no court could be filled with these players.
        if (courts.isEmpty()) {
            throw TournamentGenerationError.InvalidPlayerCount()
        }

        // The round number is one past the completed count. Each court becomes one unscored Match.
        return Round(
            number = context.completedRounds.size + 1,
            matches = courts.map { court ->
                Match(pair1 = court.pair1, pair2 = court.pair2)
            },
            durationSeconds = context.config.timePerRoundSeconds,
        )
    }

    /**
     * Complete once the completed rounds reach totalRounds, for example 4 of 4.
     */
    override fun isComplete(context: TournamentContext): Boolean {
        return context.completedRounds.size >= context.totalRounds
    }

    // ── Session engine (timed KOC sessions) ──

    override fun processMatchResult(
        courtIndex: Int,
        result: MatchResult,
        context: SessionContext
    ): SessionTransition {
        // An unknown court index throws IllegalStateException through error.
        val assignment = context.courtAssignments[courtIndex]
            ?: error("[KOC] Court $courtIndex missing from assignments")

        // A tie in score falls back to the winning side recorded in the result.
        val pair1Won = pair1WonByScore(result)
        val winners = if (pair1Won) assignment.pair1 else assignment.pair2
        val losers  = if (pair1Won) assignment.pair2 else assignment.pair1

        // The court keeps both pairs, winners listed first; no pair comes in from the queue.
        return SessionTransition(
            winners,
            listOf(losers.player1, losers.player2),
            null,
            CourtAssignment(pair1 = winners, pair2 = losers)
        )
    }

    /**
     * The session ends at or after its end time, so a context holding Long.MAX_VALUE never ends
     * here.
     */
    override fun isSessionComplete(context: SessionContext, nowEpochMillis: Long): Boolean {
        return nowEpochMillis >= context.sessionEndEpochMillis
    }

    /**
     * Every round in the list counts, and ties are sorted using the collator.
     */
    override fun calculateStandings(
        rounds: List<Round>,
        players: List<Player>
    ): List<Standing> =
        StandingsAccumulator.accumulate(rounds, players).sortedByDefaultOrder(collator)

    /**
     * Delegates to topOverallWinner, so the standings order decides the result.
     */
    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> =
        topOverallWinner(standings)
}
