/*
 * Represents one playoff match between two teams with optional scores, and looks up the winning
 * team from winnerTeamId.
 */
package com.tellarex.core.model

import com.tellarex.engine.newIdentifier

data class PlayoffMatch(
    val id: String = newIdentifier(),
    val team1: PlayoffTeam,
    val team2: PlayoffTeam,
    val score1: Int? = null,
    val score2: Int? = null,
    val round: PlayoffRoundStage,
    val slot: Int,
    val winnerTeamId: String? = null,
) {
    val winner: PlayoffTeam?
        get() {
            val winId = winnerTeamId ?: return null
            // An id that matches neither team gives null.
            return listOf(team1, team2).firstOrNull { it.id == winId }
        }
}
