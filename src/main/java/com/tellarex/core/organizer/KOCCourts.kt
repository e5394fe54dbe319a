/*
 * Connects the organizer to the King-of-the-Court engine. Court counts and opening layouts come
 * straight from the engine. A finished match is passed to the session format together with a
 * context built from organizer state. `registerQueueResult` writes the engine's returned court
 * assignment back into the court list, advances the waiting queue, and returns a new state.
 */
package com.tellarex.core.organizer

import com.tellarex.engine.CourtAssignment
import com.tellarex.engine.CourtSide
import com.tellarex.engine.KOCCourt
import com.tellarex.engine.KOCLadder
import com.tellarex.engine.KingOfTheCourtSession
import com.tellarex.engine.MatchResult
import com.tellarex.engine.Pair
import com.tellarex.engine.Player
import com.tellarex.engine.SessionBasedTournamentFormat
import com.tellarex.engine.SessionContext
import com.tellarex.engine.TournamentFormatID

object KOCCourts {
    fun courtCount(format: TournamentFormatID, playerCount: Int, requested: Int?): Int =
        KingOfTheCourtSession.courtCount(format, playerCount, requested)

    fun initialCourts(players: List<Player>, count: Int): KOCLadder.Layout =
        KOCLadder.opening(players, count)

    fun registerQueueResult(
        s: OrganizerState,
        format: SessionBasedTournamentFormat,
        courtIndex: Int,
        winnerSide: CourtSide,
        score1: Int,
        score2: Int,
    ): OrganizerState {
        // The engine sees the courts and queue as they were before this result, via
        // sessionContext.
        val transition = format.processMatchResult(
            courtIndex,
            MatchResult(winnerSide, score1, score2),
            sessionContext(s),
        )
        // The engine's updated assignment puts the winners in pair1 and the challengers in pair2.
        val winners = transition.updatedCourtAssignment.let { court ->
            listOf(court.pair1.player1, court.pair1.player2)
        }
        val challengers = transition.updatedCourtAssignment.let { court ->
            listOf(court.pair2.player1, court.pair2.player2)
        }
        // courtIndex is both the list position and the id of the rebuilt court; an index outside
        // the list throws.
        val updatedCourts = s.kocSessionCourts.toMutableList()
        updatedCourts[courtIndex] = KOCCourt(
            id = courtIndex,
            pair1 = winners,
            pair2 = challengers,
        )
        // The queue moves only when the engine pulls a pair and at least two are waiting: queue
        // [A,B,C] with losers [D,E] becomes [C,D,E].
        val queueAfter = if (transition.nextPairFromQueue != null && s.kocSessionQueue.size >= 2) {
            s.kocSessionQueue.drop(2) + transition.loserPlayers
        } else {
            s.kocSessionQueue
        }
        return s.copy(
            kocSessionCourts = updatedCourts,
            kocSessionQueue = queueAfter,
        )
    }

    /**
     * A missing expected end becomes Long.MAX_VALUE; each court's pair lists need at least two
     * players, or indexing throws.
     */
    private fun sessionContext(s: OrganizerState): SessionContext = SessionContext(
        players = s.players,
        courtCount = s.kocSessionCourtCount,
        courtAssignments = s.kocSessionCourts.associate { court ->
            court.id to CourtAssignment(
                pair1 = Pair(court.pair1[0], court.pair1[1]),
                pair2 = Pair(court.pair2[0], court.pair2[1]),
            )
        },
        waitingQueue = s.kocSessionQueue,
        completedMatches = s.kocCompletedMatches,
        standings = s.standings,
        sessionEndEpochMillis = s.roundExpectedEndEpochMillis ?: Long.MAX_VALUE,
    )
}
