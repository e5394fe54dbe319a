package com.tellarex.core.organizer

import com.tellarex.engine.Round

// Small pure helpers used by the organizer session.

internal fun <T> List<T>.replacing(index: Int, value: T): List<T> =
    toMutableList().also { it[index] = value }

/** A round with the scores written on the sheet applied to its matches. */
internal fun Round.withScores(scores: List<MatchScore>, keepsChosenWinner: Boolean): Round {
    // If the sheet lists a match twice, the later score overwrites the earlier one.
    val updated = matches.toMutableList()
    for (score in scores) {
        val index = updated.indexOfFirst { it.id == score.matchId }
        // Scores naming a match that isn't in this round are ignored, not reported.
        if (index < 0) continue
        // A chosen winner only matters when the scores are level.
        val clashWinner = if (keepsChosenWinner && score.pair1 == score.pair2) score.winner else null
        // Unless keepsChosenWinner is set and the scores are level, any stored winner is cleared.
        updated[index] = updated[index].copy(score1 = score.pair1, score2 = score.pair2, winner = clashWinner)
    }
    return copy(matches = updated)
}
