/*
 * Holds one player's aggregated results and derives the match count and win rate from the stored
 * win, loss and tie counts.
 */
package com.tellarex.core.results

import com.tellarex.core.model.ScoreUnit
import com.tellarex.engine.PersonID

data class PlayerDossier(
    val personID: PersonID,
    val displayName: String,
    val sessionsPlayed: Int,
    val championCount: Int,
    val podiumCount: Int,
    val matchesWon: Int,
    val matchesLost: Int,
    val matchesTied: Int,
    val pointTotalsByUnit: Map<ScoreUnit, ScoreUnitTotals>,
    val competitiveResultsAvailability: DossierCompetitiveResultsAvailability,
    val currentStreak: Int,
    val milestones: List<DossierMilestone>
) {
    /**
     * Recomputed on each access: 5 won, 3 lost and 2 tied give 10.
     */
    val matchesPlayed: Int
        get() = matchesWon + matchesLost + matchesTied

    /**
     * Zero matches yields 0.0 rather than dividing by zero.
     */
    val winRate: Double
        get() = if (matchesPlayed > 0) matchesWon.toDouble() / matchesPlayed.toDouble() else 0.0
}
