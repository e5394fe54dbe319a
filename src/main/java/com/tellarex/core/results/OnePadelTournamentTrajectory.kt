package com.tellarex.core.results

/**
 * Full "statistics of the tournament" series for one player: their standing position and running
 * total after every fully-scored round, plus the prose scoreline of each round (build with
 * [OnePadelTrajectoryBuilder]).
 *
 * @param fieldSize The number of players entered.
 */
data class OnePadelTournamentTrajectory(
    val playerID: String,
    val playerName: String,
    val fieldSize: Int,
    val points: List<Point>,
    val scorelines: List<Scoreline>
) {
    /** The player's placement after one fully-scored round. */
    data class Point(
        val roundNumber: Int,
        /** 1-indexed position in the standings. */
        val position: Int,
        val totalPoints: Int
    )

    /** Win/loss/draw of a round, from the player's side. */
    enum class Outcome { WON, LOST, TIED, NOT_PLAYED }

    /** One round's scoreline, from the player's partnership perspective. */
    data class Scoreline(
        val roundNumber: Int,
        val pair: String,
        val opponents: String,
        val pointsFor: Int?,
        val pointsAgainst: Int?,
        val outcome: Outcome
    )

    /**
     * True when no point was recorded, for example when no round had a match with both scores
     * entered.
     */
    val isEmpty: Boolean get() = points.isEmpty()
    val startPosition: Int? get() = points.firstOrNull()?.position
    val endPosition: Int? get() = points.lastOrNull()?.position

    /** Positions gained from the start of the tournament to the latest round (positive = improved). */
    val positionsGained: Int?
        get() {
            // Points are all present or all absent, so start and end are both null or both set.
            val start = startPosition ?: return null
            val end = endPosition ?: return null
            // Positions are 1-indexed, so lower is better: starting 5th and ending 2nd gives 5 - 2
            // = 3.
            return start - end
        }
}
