/*
 * Folds scored matches into one running Standing per roster player. accumulate seeds a fresh entry
 * for each player and walks every match of every round in order. applyScore then adds each side's
 * points and result to every player on that side.
 */
package com.tellarex.engine

object StandingsAccumulator {

    fun accumulate(
        rounds: List<Round>,
        players: List<Player>
    ): List<Standing> {
        val standings = players.map { Standing(player = it) }.toMutableList()

        for (round in rounds) {
            for (match in round.matches) {
                // If either score is null, the match adds nothing to either side, not even to
                // roundsPlayed.
                val pts1 = match.scoresPair1 ?: continue
                val pts2 = match.scoresPair2 ?: continue
                val pair1Wins = pts1 > pts2
                val isTie = pts1 == pts2
                applyScore(match.pair1, pts1, pts2, pair1Wins, isTie, standings)
                // Pair2 wins only when it neither loses nor ties. For example, 11–11 records a tie
                // for both pairs, and 9–11 is a win for pair2.
                applyScore(match.pair2, pts2, pts1, !pair1Wins && !isTie, isTie, standings)
            }
        }

        return standings
    }

    private fun applyScore(
        pair: List<Player>,
        pf: Int,
        pa: Int,
        won: Boolean,
        tied: Boolean,
        standings: MutableList<Standing>
    ) {
        for (player in pair) {
            // Players without a standing entry are skipped.
            val idx = standings.indexOfFirst { it.player.id == player.id }
            if (idx < 0) continue
            val s = standings[idx]
            // roundsPlayed grows by one for every scored match, whatever its result.
            standings[idx] = s.copy(
                pointsFor = s.pointsFor + pf,
                pointsAgainst = s.pointsAgainst + pa,
                matchesWon = if (!tied && won) s.matchesWon + 1 else s.matchesWon,
                matchesLost = if (!tied && !won) s.matchesLost + 1 else s.matchesLost,
                matchesTied = if (tied) s.matchesTied + 1 else s.matchesTied,
                roundsPlayed = s.roundsPlayed + 1
            )
        }
    }
}
