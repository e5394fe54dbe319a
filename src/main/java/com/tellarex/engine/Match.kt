package com.tellarex.engine

/**
 * An individual match on a court.
 *
 * ## Score fields
 *
 * [scoresPair1] and [scoresPair2] are integer scores in whatever scale the
 * tournament uses. Both are nullable: a match without a result has no score entry yet.
 */
data class Match(
    val id: String = newIdentifier(),
    val pair1: List<Player>,
    val pair2: List<Player>,
    val scoresPair1: Int? = null,
    val scoresPair2: Int? = null,
    /**
     * Which side won this match, if known.
     */
    val winnerSide: CourtSide? = null,
) {
    /**
     * Returns a copy with both scores replaced, keeping id, pairs and winnerSide. Passing null
     * clears a score.
     */
    fun withScores(pair1: Int?, pair2: Int?): Match = copy(scoresPair1 = pair1, scoresPair2 = pair2)
}
