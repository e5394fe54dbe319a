/*
 * Turns a stored tournament record into one player's standing series and per-round scorelines.
 * build takes the field from the record's standings and picks the format engine. It then walks the
 * rounds in number order, recomputing standings over every round up to each one that has a fully
 * scored match, and records the player's position and total. Scorelines come separately from the
 * player's own match in each round.
 */
package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.NameCollator
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.engine.Round
import com.tellarex.engine.TournamentFormatRegistry

object OnePadelTrajectoryBuilder {

    /** The players of a record, reconstructed from its standings. */
    fun players(record: TournamentRecord): List<Player> = record.standings.map { it.player }

    /** The viewing player among the tournament's players, matched by PersonID. */
    fun viewerPlayer(record: TournamentRecord, personID: PersonID?): Player? {
        // A null id returns no player, even if some player's personID is null.
        if (personID == null) return null
        return record.standings.firstOrNull { it.player.personID == personID }?.player
    }

    /** Build the player's full trajectory, or null when the id isn't in the tournament. */
    fun build(
        record: TournamentRecord,
        playerID: String,
        collator: NameCollator = NameCollator.default
    ): OnePadelTournamentTrajectory? {
        val players = players(record)
        // An id outside the field returns null before any engine work is done.
        val player = players.firstOrNull { it.id == playerID } ?: return null
        val engine = TournamentFormatRegistry.format(record.format, collator)

        // Standings after each round; with rotating pairs the configured tiebreak order re-sorts them.
        val configuration = record.configuration
        val selectedTiebreakOrder = configuration?.standingsTiebreakOrder
        val isFixedPairs = record.formatDescriptor.hasFixedPairs

        // Sorting first makes each subList prefix mean "all rounds up to this number", whatever
        // order the record stores them in.
        val rounds = record.rounds.sortedBy { it.number }
        val points = mutableListOf<OnePadelTournamentTrajectory.Point>()
        for (count in rounds.indices) {
            // One match with both scores is enough to count the round; a round with none adds no
            // point but still feeds later prefixes.
            if (rounds[count].matches.none { it.scoresPair1 != null && it.scoresPair2 != null }) continue
            val roundsSoFar = rounds.subList(0, count + 1)
            var standings = engine.calculateStandings(roundsSoFar, players)
            // Fixed-pair formats keep the engine's own order; the configured tiebreak re-sorts
            // only rotating-pair standings.
            if (!isFixedPairs && selectedTiebreakOrder != null) {
                standings = standings.sortedWith(selectedTiebreakOrder.comparator(collator))
            }
            // A player absent from these standings skips the round; index 2 becomes position 3.
            val index = standings.indexOfFirst { it.player.id == playerID }
            if (index >= 0) {
                points += OnePadelTournamentTrajectory.Point(
                    roundNumber = rounds[count].number,
                    position = index + 1,
                    totalPoints = standings[index].totalPoints
                )
            }
        }

        return OnePadelTournamentTrajectory(
            playerID = playerID,
            playerName = player.name,
            fieldSize = players.size,
            points = points,
            scorelines = rounds.mapNotNull { scoreline(it, playerID) }
        )
    }

    /**
     * Only the first match containing the player is used; a round they sit out yields null.
     */
    private fun scoreline(round: Round, playerID: String): OnePadelTournamentTrajectory.Scoreline? {
        for (match in round.matches) {
            val onPair1 = match.pair1.any { it.id == playerID }
            val onPair2 = match.pair2.any { it.id == playerID }
            if (!onPair1 && !onPair2) continue
            val pair = if (onPair1) match.pair1 else match.pair2
            val opponents = if (onPair1) match.pair2 else match.pair1
            val forPoints = if (onPair1) match.scoresPair1 else match.scoresPair2
            val against = if (onPair1) match.scoresPair2 else match.scoresPair1
            // With the player on pair2 and scores 6–4, forPoints is 4 and against is 6, giving
            // LOST; a missing score gives NOT_PLAYED.
            val outcome = if (forPoints != null && against != null) when {
                forPoints > against -> OnePadelTournamentTrajectory.Outcome.WON
                forPoints < against -> OnePadelTournamentTrajectory.Outcome.LOST
                else -> OnePadelTournamentTrajectory.Outcome.TIED
            } else OnePadelTournamentTrajectory.Outcome.NOT_PLAYED
            return OnePadelTournamentTrajectory.Scoreline(
                roundNumber = round.number,
                pair = pair.joinToString(" & ") { it.name },
                opponents = opponents.joinToString(" & ") { it.name },
                pointsFor = forPoints,
                pointsAgainst = against,
                outcome = outcome
            )
        }
        return null
    }
}
