/*
 * A two-state result: either Available, or PartiallyUnavailable carrying a set of tournament IDs.
 */
package com.tellarex.core.results

sealed interface DossierCompetitiveResultsAvailability {
    data object Available : DossierCompetitiveResultsAvailability
    data class PartiallyUnavailable(
        val tournamentIDs: Set<String>
    ) : DossierCompetitiveResultsAvailability
}
