/*
 * Drives a live queue-style session. start validates, chooses the court count through the
 * registry, clears the history, and seeds the courts and waiting queue from KOCLadder.opening.
 * Each accepted result is recorded as a Match with the court's current pairs and the standings are
 * recomputed. The result then goes to the registered format through a SessionContext built from
 * the current state, and the court it returns is written back. Submissions before start or after
 * finish are ignored.
 */
package com.tellarex.engine

/**
 * Stateful queue-based King of the Court session around the registered
 * session format: keeps the courts, the waiting queue, the completed
 * matches and the standings.
 */
class KingOfTheCourtSession(
    val players: List<Player>,
    val format: TournamentFormatID = TournamentFormatID.QUEUE_KING_OF_COURT,
    standingsTiebreakOrder: StandingsTiebreakOrder = StandingsTiebreakOrder.DEFAULT,
    private val collator: NameCollator = NameCollator.default,
) {
    /**
     * Any other format ID throws IllegalArgumentException at construction.
     */
    init {
        require(format == TournamentFormatID.QUEUE_KING_OF_COURT) {
            "KingOfTheCourtSession sólo admite queueKingOfCourt: la escalera va por rondas"
        }
    }

    /**
     * Only ACCEPTED changes state; the other two outcomes leave everything as it was.
     */
    enum class SubmitOutcome { ACCEPTED, REJECTED_NEGATIVE_SCORE, IGNORED }

    /**
     * A registry format that is not session-based fails here with ClassCastException.
     */
    private val activeFormat =
        TournamentFormatRegistry.format(format, collator) as SessionBasedTournamentFormat

    /**
     * Stays 0 until start.
     */
    var activeCourtCount: Int = 0
        private set

    var isActive: Boolean = false
        private set

    /**
     * Standings are re-sorted only once a match exists; before that they keep their current order.
     */
    var standingsTiebreakOrder: StandingsTiebreakOrder = standingsTiebreakOrder
        set(value) {
            field = value
            if (completedMatchesList.isNotEmpty()) standings = computeStandings()
        }

    var courts: List<KOCCourt> = emptyList()
        private set

    var waitingQueue: List<Player> = emptyList()
        private set

    /**
     * Starts as one empty Standing per player, in player order.
     */
    var standings: List<Standing> = players.map { Standing(player = it) }
        private set

    private val completedMatchesList = mutableListOf<Match>()
    /**
     * Each read returns a fresh copy of the list.
     */
    val completedMatches: List<Match> get() = completedMatchesList.toList()

    /**
     * Only the format's own rules run against a config built from the player names.
     */
    fun validate(): ValidationResult =
        activeFormat.validate(
            players = players,
            config = TournamentConfig(
                playerNames = players.map { it.name },
                0,
                format = format,
            ),
        )

    fun start(): ValidationResult {
        val validation = validate()
        if (validation is ValidationResult.Invalid) return validation

        // No requested count is passed, so effectiveCourts decides.
        val selectedCourts = courtCount(format, players.size, null)
        activeCourtCount = selectedCourts
        // Clearing means a repeated start begins from an empty history.
        completedMatchesList.clear()
        standings = computeStandings()
        val opening = KOCLadder.opening(players, selectedCourts)
        courts = opening.courts
        waitingQueue = opening.queue
        isActive = true
        return validation
    }

    fun submitMatchResult(
        courtIndex: Int,
        winnerSide: CourtSide,
        score1: Int,
        score2: Int,
    ): SubmitOutcome {
        if (!isActive) {
            return SubmitOutcome.IGNORED
        }
        // An out-of-range court index changes nothing.
        if (courtIndex !in courts.indices) {
            return SubmitOutcome.IGNORED
        }
        // A negative score records nothing.
        if (!ScoreValidation.isNonNegative(score1) || !ScoreValidation.isNonNegative(score2)) {
            return SubmitOutcome.REJECTED_NEGATIVE_SCORE
        }

        // Records the pairs as they stood before this result; winnerSide is not stored on the
        // Match.
        val before = courts[courtIndex]
        completedMatchesList += Match(
            pair1 = before.pair1,
            pair2 = before.pair2,
            scoresPair1 = score1,
            scoresPair2 = score2,
        )
        // Standings are updated before the court itself changes.
        standings = computeStandings()

        submitQueueResult(courtIndex, winnerSide, score1, score2)
        return SubmitOutcome.ACCEPTED
    }

    fun finish() {
        isActive = false
        standings = computeStandings()
    }

    fun winners(): List<TournamentWinner> = activeFormat.determineWinners(standings)

    /**
     * All matches are wrapped in a single round 1 with duration 0, then sorted by the chosen
     * tiebreak comparator.
     */
    private fun computeStandings(): List<Standing> {
        val singleRound = Round(
            number = 1,
            matches = completedMatchesList.toList(),
            durationSeconds = 0,
        )
        return activeFormat.calculateStandings(listOf(singleRound), players)
            .sortedWith(standingsTiebreakOrder.comparator(collator))
    }

    /**
     * Applies a court result through the active format, stores the updated
     * court and, when the format brings a pair in from the queue, moves the
     * queue on.
     */
    private fun submitQueueResult(
        courtIndex: Int,
        winnerSide: CourtSide,
        score1: Int,
        score2: Int,
    ) {
        val sessionContext = makeSessionContext()
        val transition = activeFormat.processMatchResult(
            courtIndex = courtIndex,
            result = MatchResult(
                winnersCourtSide = winnerSide,
                score1 = score1,
                score2 = score2,
            ),
            context = sessionContext,
        )

        // The format looks up courtIndex in a map keyed by court.id, so ids must equal list
        // positions. Writing id = courtIndex keeps that true for updated courts.
        val updatedAssignment = transition.updatedCourtAssignment
        val courtList = courts.toMutableList()
        courtList[courtIndex] = KOCCourt(
            id = courtIndex,
            pair1 = listOf(updatedAssignment.pair1.player1, updatedAssignment.pair1.player2),
            pair2 = listOf(updatedAssignment.pair2.player1, updatedAssignment.pair2.player2),
        )
        courts = courtList

        // The queue moves only when the format names an incoming pair and at least two players
        // wait. The front two leave and the losers join the back.
        if (transition.nextPairFromQueue != null && waitingQueue.size >= 2) {
            waitingQueue = waitingQueue.drop(2) + transition.loserPlayers
        }
    }

    /**
     * Each court pair must hold at least two players, because positions 0 and 1 are read.
     */
    private fun makeSessionContext(): SessionContext =
        SessionContext(
            players = players,
            courtCount = activeCourtCount,
            courtAssignments = courts.associate { court ->
                court.id to CourtAssignment(
                    pair1 = Pair(court.pair1[0], court.pair1[1]),
                    pair2 = Pair(court.pair2[0], court.pair2[1]),
                )
            },
            waitingQueue = waitingQueue,
            completedMatches = completedMatchesList.toList(),
            standings = standings,
            // The session never ends on its own; finish() closes it.
            sessionEndEpochMillis = Long.MAX_VALUE,
        )

    companion object {
        // Uses the registry's format to resolve the court count, with requested passed through
        // unchanged.
        fun courtCount(format: TournamentFormatID, playerCount: Int, requested: Int?): Int =
            TournamentFormatRegistry.format(format).effectiveCourts(playerCount, requested)
    }
}
