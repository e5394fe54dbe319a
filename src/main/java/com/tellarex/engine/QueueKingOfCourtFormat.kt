/*
 * Runs a one-court format where the winning pair keeps the court and the first two queued players
 * challenge it. Each match result becomes a transition naming the staying pair, the losers sent to
 * the queue, and the next court pairing. Sessions end by the clock, and standings reuse the shared
 * accumulator, sort order and top-overall winner rule.
 */
package com.tellarex.engine

class QueueKingOfCourtFormat(
    private val collator: NameCollator = NameCollator.default,
) : SessionBasedTournamentFormat {
    override val descriptor: FormatDescriptor = FormatDescriptor(
        TournamentFormatID.QUEUE_KING_OF_COURT,
        "King of the Court (Cola)",
        "KOCQ",
        "Una pista · Gana y se queda, pierde y va a la cola",
        false,
        false,
        4,
        null,
        null,
        false,
        false,
        true,
        requiresExplicitWinner = true,
    )

    /**
     * Always one court, whatever the player count.
     */
    override fun courtRange(playerCount: Int): IntRange = 1..1

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        if (players.size < descriptor.minimumPlayers) {
            return ValidationResult.Invalid(
                listOf(FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size)),
            )
        }
        return ValidationResult.Valid
    }

    // Winners stay on court, losers go to the queue and the next two waiting players challenge.
    override fun processMatchResult(
        courtIndex: Int,
        result: MatchResult,
        context: SessionContext,
    ): SessionTransition {
        // A result for a court with no assignment throws, so assignments must match the courts in
        // play.
        val assignment =
            context.courtAssignments[courtIndex]
                ?: throw IllegalStateException("[KOCQ] Court $courtIndex missing from assignments")

        val winners: Pair
        val losers: Pair
        // Any result for which pair1WonByScore returns false counts as a pair 2 win.
        if (pair1WonByScore(result)) {
            winners = assignment.pair1
            losers = assignment.pair2
        } else {
            winners = assignment.pair2
            losers = assignment.pair1
        }

        val queue = context.waitingQueue
        // Example: queue [C, D, E] makes C and D the challengers; queue [C] gives null.
        val nextChallenger =
            if (queue.size >= 2) Pair(queue[0], queue[1]) else null

        // Without enough waiting players the losers play again.
        val effectiveNextChallenger = nextChallenger ?: losers

        // Losers are listed for the queue even when they replay; nextChallenger stays null in that
        // case.
        return SessionTransition(
            winners,
            listOf(losers.player1, losers.player2),
            nextChallenger,
            CourtAssignment(winners, effectiveNextChallenger),
        )
    }

    override fun isSessionComplete(context: SessionContext, nowEpochMillis: Long): Boolean =
        nowEpochMillis >= context.sessionEndEpochMillis

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> =
        StandingsAccumulator.accumulate(rounds, players).sortedByDefaultOrder(collator)

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> =
        topOverallWinner(standings)

    /**
     * Always false, so only isSessionComplete ends play, by time.
     */
    override fun isComplete(context: TournamentContext): Boolean = false
}
