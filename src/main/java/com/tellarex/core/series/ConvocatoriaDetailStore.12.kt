package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.RemoteTournamentOccurrence
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.TournamentOccurrenceStatus
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Suppress("TooManyFunctions")
class ConvocatoriaDetailStore(
    private val client: SeriesSyncClient,
) {
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    suspend fun loadDeletionSummary() {
        // Clear the old summary first, so a summary from an earlier load never stays visible while
        // this one runs or after it stops early.
        mutableState.update {
            it.copy(deletionSummary = null)
        }
        // With no series, the summary stays null.
        val capturedSeriesId = seriesId ?: return
        // Any failure other than cancellation just leaves the summary empty.
        val summary = try {
            client.seriesDeletionSummary(capturedSeriesId)
        } catch (error: CancellationException) {
            // Rethrow cancellation so a cancelled coroutine still stops instead of being recorded
            // as a missing summary.
            throw error
        } catch (e: Exception) {
            null
        }
        // A failed request and an empty result both leave the summary null.
        mutableState.update {
            it.copy(deletionSummary = summary)
        }
    }

    /**
     * Scheduled occurrences of the series that start after [now], earliest first.
     * An occurrence without a start time never counts as upcoming.
     */
    private fun upcomingScheduled(now: Instant): List<RemoteTournamentOccurrence> =
        (state.value.seriesUpcoming ?: emptyList())
            .filter { occurrence ->
                occurrence.status == TournamentOccurrenceStatus.SCHEDULED &&
                    (occurrence.startsAtInstant ?: Instant.MIN) > now
            }
            .sortedBy { it.startsAtInstant }

    /**
     * Publishes the venue to the chosen scope. A backend that does not have the site feature deployed yet is
     * surfaced as a typed error.
     */
    private suspend fun saveVenue(scope: ConvocatoriaSiteScope, seriesId: String, site: ConvocatoriaSite) {
        try {
            when (scope) {
                ConvocatoriaSiteScope.SERIES -> client.updateSeriesVenue(seriesId, site)
                ConvocatoriaSiteScope.THIS_DATE -> client.updateOccurrenceVenue(occurrenceId, site)
            }
        } catch (deployed: SocialSyncError.FeatureNotDeployed) {
            throw ConvocatoriaException(ConvocatoriaError.SiteNotDeployed)
        }
    }

    fun clearSiteError() {
        mutableState.update { it.copy(siteError = null) }
    }
}
