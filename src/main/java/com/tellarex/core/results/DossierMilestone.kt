/*
 * A closed set of milestone kinds, each pairing an epoch-millisecond date with a tournament ID.
 */
package com.tellarex.core.results

sealed interface DossierMilestone {
    data class FirstSessionPlayed(
        val dateEpochMillis: Long,
        val tournamentID: String
    ) : DossierMilestone

    data class FirstTitle(
        val dateEpochMillis: Long,
        val tournamentID: String
    ) : DossierMilestone
}
