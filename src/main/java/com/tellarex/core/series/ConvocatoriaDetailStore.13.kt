package com.tellarex.core.series

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.SocialSyncError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    internal val client: SeriesSyncClient,
    private val connectivity: ConnectivityProvider,
    private val onChanged: () -> Unit,
) {
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    suspend fun saveSite(
        draft: ConvocatoriaSiteDraft,
        scope: ConvocatoriaSiteScope,
    ): Boolean {
        if (!isSignedIn) {
            mutableState.update { it.copy(error = ConvocatoriaError.NotSignedIn) }
            return false
        }
        // A second save while one is running returns false without setting an error.
        if (state.value.isSavingSite) return false
        val seriesId = seriesId ?: return false
        mutableState.update { it.copy(error = null) }

        val site = run site@{
            draft.validated()?.let { return@site it }

            draft.problem?.let {
                mutableState.update { st ->
                    st.copy(error = ConvocatoriaError.of(it))
                }
            }
            // This returns from saveSite, not only the block. A draft that fails validation with
            // no problem set returns false with the error left cleared.
            return false
        }
        mutableState.update { it.copy(isSavingSite = true) }
        try {
            try {
                when (scope) {
                    ConvocatoriaSiteScope.SERIES ->
                        client.updateSeriesVenue(seriesId, site)
                    ConvocatoriaSiteScope.THIS_DATE ->
                        client.updateOccurrenceVenue(occurrenceId, site)
                }
            } catch (e: SocialSyncError.FeatureNotDeployed) {
                mutableState.update {
                    it.copy(error = ConvocatoriaError.SiteNotDeployed)
                }
                return false
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled coroutine
                // stops here instead of being reported as a save error.
                throw e
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(error = e.convocatoriaError(connectivity))
                }
                return false
            }
            // A failed refresh does not fail the save, because the venue change has already been
            // written, so the method still returns true.
            try {
                client.fetchOccurrence(occurrenceId, null)?.let { refreshed ->
                    mutableState.update { it.copy(occurrence = refreshed) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { /* the occurrence is left as it was */
            }
        } finally {
            // This runs on every exit, including the early returns and cancellation; a stuck flag
            // would make the guard above reject every later save.
            mutableState.update { it.copy(isSavingSite = false) }
        }
        // This runs only after a successful write and after the saving flag is cleared.
        onChanged()
        return true
    }

    suspend fun delete(wholeSeries: Boolean): Boolean {
        val seriesId = seriesId ?: return false
        return save { deleteSeries(wholeSeries, seriesId) }
    }

    /*
     * Reloads the roster, the occurrence, the faces and the name conflicts.
     */
    private suspend fun refreshOrganizerView() {
        try {
            client.fetchOccurrenceRoster(occurrenceId)?.let { fresh ->
                mutableState.update { it.copy(roster = fresh) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { /* the roster is left as it was */
        }
        try {
            client.fetchOccurrence(occurrenceId, null)?.let { refreshed ->
                mutableState.update { it.copy(occurrence = refreshed) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { /* the occurrence is left as it was */
        }
        loadFaces(null)?.let { data ->
            mutableState.update { it.copy(faces = data) }
        }
        loadNameConflicts()
    }

}
