package com.tellarex.app.feature.play

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.tellarex.app.AppContainer
import com.tellarex.core.live.LiveFollowingReader
import com.tellarex.core.live.LiveReaderState
import com.tellarex.core.organizer.MasterPage
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.core.series.ConvocatoriaCardModel
import com.tellarex.core.series.ConvocatoriaCreateDraft
import com.tellarex.core.series.ConvocatoriaPlaceSearch
import com.tellarex.core.series.ConvocatoriasStore
import com.tellarex.core.series.OnePadelAgenda
import com.tellarex.core.series.OnePadelAgendaItem
import com.tellarex.core.series.OnePadelPlayNow

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the **Play** tab: the convocatorias agenda from the backend, the Home header model,
 * and live following of a convocatoria.
 */
class PlayViewModel(private val container: AppContainer) : ViewModel() {

    private val store: ConvocatoriasStore = container.convocatoriasStore()

    val state: StateFlow<ConvocatoriasStore.State> = store.state

    /** The agenda derived from the loaded store state. */
    val agenda: StateFlow<OnePadelAgenda> = state
        .map { it.agenda(Instant.now()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, OnePadelAgenda.EMPTY)

    /**
     * The Home header model, combined from the organizer, results, agenda and profile flows, so the
     * header re-derives whenever any of them changes.
     */
    val header: StateFlow<PlayHeaderModel> = combine(
        container.organizer.state,
        container.results.state,
        agenda,
        container.profiles.profile,
    ) { organizer, _, agenda, profile ->
        val inProgress = organizer.phase != TournamentPhase.HOME &&
            organizer.phase != TournamentPhase.FINISHED
        // For example, a profile name of "  Ana  María " gives firstName "Ana"; a blank or empty
        // profile gives null. Entries may end only on the player list or config phase, or at
        // round-ready while the Ready page is shown.
        PlayHeaderModel(
            organizer = organizer,
            hasTournament = inProgress,
            isPreparation = organizer.phase == TournamentPhase.PLAYER_LIST ||
                organizer.phase == TournamentPhase.CONFIG ||
                (organizer.phase == TournamentPhase.ROUND_READY && organizer.currentMasterPage == MasterPage.Ready),
            now = OnePadelPlayNow.resolve(hasTournament = inProgress, agenda = agenda),
            hasNothingToShow = !OnePadelPlayNow.hasAgenda(agenda) && !inProgress,
            firstName = profile?.takeIf { !it.isEmpty }?.name?.trim()?.split(' ')
                ?.firstOrNull { it.isNotEmpty() },
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, initialHeader())

    /** Whether an account is signed in — mirrored from the auth store's state. */
    val isAuthenticated: StateFlow<Boolean> = container.authStore.state
        .map { it.isAuthenticated }
        .stateIn(viewModelScope, SharingStarted.Eagerly, container.authStore.isAuthenticated)

    init {
        // Reset the convocatorias layer whenever the account changes, then reload.
        viewModelScope.launch {
            container.authStore.accountChanges.collect {
                // Clearing first keeps the previous account's convocatorias from showing while the
                // new account's agenda loads.
                store.reset()
                load()
            }
        }
        viewModelScope.launch {
            // Reload when convocatorias change; debouncing coalesces bursts of changes.
            container.convocatoriasChanged
                .debounce(RELOAD_DEBOUNCE_MILLIS)
                .collect { viewModelScope.launch { load() } }
        }
    }

    private val _refreshing = MutableStateFlow(false)

    /** True while a pull-to-refresh is reloading — drives the spinner. */
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** Live following of a convocatoria occurrence shown on the Play card. */
    private val liveReader: LiveFollowingReader = LiveFollowingReader(
        client = container.backend.live,
        scope = viewModelScope,
        connectivity = container.connectivity,
        authStore = container.authStore,
    )
    val live: StateFlow<LiveReaderState> = liveReader.state

    /**
     * Read on every access, so a change in the backend config takes effect on the next load.
     */
    val isConfigured: Boolean
        get() = container.backend.config.isConfigured

    /** The first header value, before the combined flows emit. */
    private fun initialHeader(): PlayHeaderModel {
        // Uses the organizer's current value so the first frame shows the real organizer; every
        // other field starts at its idle default.
        val organizer = container.organizer.state.value
        return PlayHeaderModel(
            organizer = organizer,
            hasTournament = false,
            isPreparation = false,
            now = OnePadelPlayNow.None,
            hasNothingToShow = true,
            firstName = null,
        )
    }

    /** Re-reads the agenda from the server. */
    fun reload() {
        viewModelScope.launch { load() }
    }

    /** Pull-to-refresh: reloads the agenda and drives the `refreshing` spinner. */
    fun refresh() {
        viewModelScope.launch {
            // The finally block clears the spinner even when load throws or the refresh is
            // cancelled.
            _refreshing.value = true
            try {
                load()
            } finally {
                _refreshing.value = false
            }
        }
    }

    /** Loads the local results history and, when the backend is configured and an account is signed
     * in, the agenda; then reports name conflicts and updates the live autopilot. */
    private suspend fun load() = coroutineScope {
        // Local history loads regardless of sign-in.
        val historyLoad = launch { container.results.load() }
        // History keeps loading even on this early return, because coroutineScope waits for its
        // launched child; only the agenda, conflict notices and autopilot are skipped when not
        // configured or signed out.
        if (!isConfigured || !container.authStore.isAuthenticated) return@coroutineScope

        store.loadMyConvocatorias()

        // Conflict notices compare against local history, so they must wait until the history load
        // finishes; the agenda load above runs alongside it.
        historyLoad.join() // wait for history before computing conflict notices
        container.nameConflictNotifier.notify(store.nameConflictNotices())
        // Reads the store's state directly rather than the agenda flow, which may not have
        // re-emitted yet after this load.
        container.liveAutopilot.update(store.state.value.agenda(Instant.now()))
    }

    // — Read-side helpers used by the Play card composables ------------------------------------------

    fun cardModel(item: OnePadelAgendaItem): ConvocatoriaCardModel = store.cardModel(item)

    val tournamentName: String
        get() = container.organizer.tournamentName
    val tournamentAlias: String?
        get() = container.organizer.tournamentAlias

    /** Starts a convocatoria from its card (see [ConvocatoriasStore.startFromCard]); reports back via
     * [onStarted] on success or [onNeedsDetail] when the caller must open the full detail instead. */
    fun startFromCard(item: OnePadelAgendaItem, onStarted: () -> Unit, onNeedsDetail: () -> Unit) {
        viewModelScope.launch {
            val loaded = store.startFromCard(item, container.organizer)
            // Exactly one of the two callbacks runs, and only once the start attempt has finished.
            if (loaded) onStarted() else onNeedsDetail()
        }
    }

    /** Follows [item]'s occurrence live, or stops following when [item] is null. */
    fun followLive(item: OnePadelAgendaItem?) {
        viewModelScope.launch {
            // A null item stops following; otherwise following starts for this item's occurrence
            // and share token.
            if (item == null) liveReader.stop() else liveReader.start(item.occurrenceId, item.shareToken)
        }
    }

    override fun onCleared() {
        liveReader.stop()
    }

    // — Convocatoria creation —

    /** Fresh editable draft ([ConvocatoriaCreateDraft.initial]), a new value per call. */
    fun createDraft(): ConvocatoriaCreateDraft =
        ConvocatoriaCreateDraft.initial(Instant.now(), ZoneId.systemDefault())

    /** A place-name search bound to this view model's scope. */
    fun placeSearch(): ConvocatoriaPlaceSearch =
        ConvocatoriaPlaceSearch(container.placeSearcher(), viewModelScope)

    /** Submits the draft (series + one occurrence); [onCreated] runs on success. */
    fun create(draft: ConvocatoriaCreateDraft, onCreated: () -> Unit) {
        viewModelScope.launch {
            // Nothing runs and no change is announced when creation fails; onCreated runs before
            // the change is announced.
            if (store.createSeriesAndOccurrence(draft)) {
                onCreated()
                // Notify the app that convocatorias changed.
                container.convocatoriasDidChange()
            }
        }
    }

    private companion object {
        /**
         * Changes arriving less than 300 ms apart collapse into a single reload.
         */
        const val RELOAD_DEBOUNCE_MILLIS = 300L
    }
}
