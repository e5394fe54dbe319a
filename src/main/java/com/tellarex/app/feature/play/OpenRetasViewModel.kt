package com.tellarex.app.feature.play

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.series.ConvocatoriaPlaceSearch
import com.tellarex.core.series.OpenRetaTrip
import com.tellarex.core.series.OpenRetasLocationModel
import com.tellarex.core.series.OpenRetasModel
import com.tellarex.core.series.OpenRetasPeriod
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * View model of the open retas screen: a thin delegate over the shared
 * [OpenRetasModel] from [AppContainer], plus authentication and place state and
 * place-search plumbing.
 */
class OpenRetasViewModel(private val container: AppContainer) : ViewModel() {
    private val model = container.openRetas
    private var loading: Job? = null

    val state: StateFlow<OpenRetasModel.State> = model.state
    val location: StateFlow<OpenRetasLocationModel.State> = model.location.state
    val trips: StateFlow<Map<String, OpenRetaTrip>> = model.trips.trips

    val zone: ZoneId get() = model.zone

    val isAuthenticated: StateFlow<Boolean> = container.authStore.state
        .map { it.isAuthenticated }
        .stateIn(viewModelScope, SharingStarted.Eagerly, container.authStore.isAuthenticated)

    /** True while the location state has no place set; seeded from the model. */
    val needsPlace: StateFlow<Boolean> = model.location.state
        .map { it.place == OpenRetasLocationModel.Place.None }
        .stateIn(viewModelScope, SharingStarted.Eagerly, model.needsPlace)

    fun load() {
        // Only configured, authenticated players load; an earlier load is
        // cancelled first so a stale one cannot land after the new one.
        if (!container.backend.config.isConfigured || !container.authStore.isAuthenticated) return
        loading?.cancel()
        loading = viewModelScope.launch { model.load() }
    }

    /** Sets the period and reloads; does nothing when the period is unchanged. */
    fun setPeriod(period: OpenRetasPeriod) {
        // Compared with the current state, so picking the period already shown triggers no reload.
        if (period == state.value.period) return
        model.setPeriod(period)
        load()
    }

    fun loadFaces(occurrenceId: String) {
        // Not tracked in the loading job, so a new load() does not cancel it.
        viewModelScope.launch { model.loadFaces(occurrenceId) }
    }

    /** Requests a spot in the occurrence, then calls [onDone]. */
    fun requestSpot(occurrenceId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            model.requestSpot(occurrenceId)
            // Runs only after requestSpot returns; it is skipped if that call throws or the view
            // model's scope is cancelled first.
            onDone()
        }
    }

    fun cancelRequest(occurrenceId: String) {
        viewModelScope.launch { model.cancelRequest(occurrenceId) }
    }

    fun useMyLocation() {
        // Shares the loading job with load() and pin(), so starting any one of them cancels
        // whichever of the three is still running.
        loading?.cancel()
        loading = viewModelScope.launch { model.useMyLocation() }
    }

    fun pin(place: OpenRetasLocationModel.PinnedPlace) {
        loading?.cancel()
        loading = viewModelScope.launch { model.pin(place) }
    }

    /** A place search scoped to this view model. */
    fun placeSearch(): ConvocatoriaPlaceSearch =
        ConvocatoriaPlaceSearch(container.placeSearcher(), viewModelScope)
}
