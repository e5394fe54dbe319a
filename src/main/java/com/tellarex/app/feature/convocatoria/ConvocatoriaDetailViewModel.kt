package com.tellarex.app.feature.convocatoria

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.live.LiveFollowingReader
import com.tellarex.core.live.LiveReaderState
import com.tellarex.core.series.ConvocatoriaCancelOutcome
import com.tellarex.core.series.ConvocatoriaDateDraft
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaNewDateDraft
import com.tellarex.core.series.ConvocatoriaPerson
import com.tellarex.core.series.ConvocatoriaPlaceSearch
import com.tellarex.core.series.ConvocatoriaPriorityGroup
import com.tellarex.core.series.ConvocatoriaRoute
import com.tellarex.core.series.ConvocatoriaSeriesDraft
import com.tellarex.core.series.OpenRetaPublishModel
import com.tellarex.engine.PersonID
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Thin adapter around [ConvocatoriaDetailStore] that forwards the screen's intents.
 */
class ConvocatoriaDetailViewModel(
    internal val container: AppContainer,
    internal val route: ConvocatoriaRoute,
) : ViewModel() {
    internal val store: ConvocatoriaDetailStore = container.convocatoriaDetailStore(route)
    val state: StateFlow<ConvocatoriaDetailStore.State> = store.state
    // Coarse minute clock: the facts are re-projected when it ticks, without a
    // frame-cadence stream.
    private val now = MutableStateFlow(Instant.now())
    val currentTime: StateFlow<Instant> = now.asStateFlow()
    /**
     * The store state only triggers recomputation; facts are projected from the latest minute
     * tick. Until the first emission, facts come from the parameterless projection.
     */
    val facts: StateFlow<ConvocatoriaDetailFacts> = combine(store.state, now) { _, instant ->
        store.facts(instant)
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, store.facts())
    // Current auth fact; navigation/UI read this rather than the raw auth state.
    val isAuthenticated: StateFlow<Boolean> = container.authStore.state
        .map { it.isAuthenticated }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            container.authStore.isAuthenticated,
        )
    private val mutableRefreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = mutableRefreshing.asStateFlow()
    // Live updates for this occurrence; complements refresh/load.
    internal val liveReader = LiveFollowingReader(
        container.backend.live,
        viewModelScope,
        container.connectivity,
        authStore = container.authStore,
    )
    val live: StateFlow<LiveReaderState> = liveReader.state
    // Publish model, present once the organizer's occurrence has loaded.
    internal val mutablePublish = MutableStateFlow<OpenRetaPublishModel?>(null)
    val publish: StateFlow<OpenRetaPublishModel?> = mutablePublish.asStateFlow()
    // The current publish state as one derived projection, or null without a model.
    @OptIn(ExperimentalCoroutinesApi::class)
    val publishState: StateFlow<OpenRetaPublishModel.State?> = mutablePublish
        .flatMapLatest { it?.state ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    // Priority-group member count; null until known.
    private val mutablePriorityCount = MutableStateFlow<Int?>(null)
    val priorityCount: StateFlow<Int?> = mutablePriorityCount.asStateFlow()

    init {
        // The live reader runs while the occurrence reads live.
        viewModelScope.launch { ReadsLiveFlow(facts).collect(LiveReaderCollector(this@ConvocatoriaDetailViewModel)) }
        // Advance the clock just past each minute boundary.
        viewModelScope.launch {
            while (true) {
                val instant = Instant.now()
                // Waits until just past the next whole minute. At 12:00:42.300, adding 60 s gives
                // 12:01:42.300, which truncates to 12:01:00, a 17.7 s wait. At exactly
                // 12:00:00.000 the wait is a full 60 s, so it is never zero.
                val delta = Duration.between(
                    instant,
                    instant.plusSeconds(60).truncatedTo(ChronoUnit.MINUTES),
                )
                // The extra 50 ms makes the instant read after waking fall in the new minute
                // rather than just before it.
                delay(delta.toMillis() + 50)
                now.value = Instant.now()
            }
        }
        viewModelScope.launch {
            // On every account switch, anything tied to the previous account is discarded: the
            // pending and shown demotion previews and the priority count. The count goes back to
            // unknown rather than showing the old account's tally.
            container.authStore.accountChanges.collect {
                previewJob?.cancel()
                clearDemotionPreview()
                mutablePriorityCount.value = null
                // Reload only when signed in; a signed-out switch leaves the store as is.
                if (container.authStore.isAuthenticated) {
                    store.load()
                }
            }
        }
        // The publish model is created once, for the organizer, when the occurrence has loaded.
        viewModelScope.launch { store.state.collect(ConvocatoriaDetailStateCollector(this@ConvocatoriaDetailViewModel)) }
    }

    fun load() {
        viewModelScope.launch { store.load() }
    }

    /** Pull-to-refresh: reloads while exposing the refreshing flag. */
    fun refresh() {
        viewModelScope.launch {
            mutableRefreshing.value = true
            // The finally block clears the refreshing flag even if the load throws or the
            // coroutine is cancelled.
            try {
                store.load()
            } finally {
                mutableRefreshing.value = false
            }
        }
    }

    fun join() {
        viewModelScope.launch { store.join() }
    }

    fun leave() {
        viewModelScope.launch { store.leave() }
    }

    /**
     * Follow this occurrence, or stop following it.
     */
    fun toggleFollow(following: Boolean) {
        // The argument is the current state: following unfollows, otherwise it follows with notices.
        viewModelScope.launch { if (following) store.unfollow() else store.follow(notificationsEnabled = true) }
    }

    /**
     * Sets or clears the occurrence-scoped organizer-only invite flag.
     */
    fun setInvitesOrganizerOnly(value: Boolean, done: (Boolean) -> Unit) {
        viewModelScope.launch { done(store.setInvitesOrganizerOnly(value) == true) }
    }

    /**
     * Turns the occurrence-level priority group on or off. `done` receives the result;
     * the count is refreshed on success.
     */
    fun setPriority(value: Boolean, done: (Boolean?) -> Unit) {
        viewModelScope.launch {
            val ok = store.setPriority(value)
            done(ok)
            // The count is re-fetched only on a confirmed success; false or null leaves the shown
            // count untouched.
            if (ok == true) refreshPriorityCount()
        }
    }

    /**
     * Records the group count the editor already loaded, so the row does not
     * wait for another fetch after a successful change.
     */
    fun priorityCountChanged(count: Int) {
        // Trusts the caller's count without re-fetching.
        mutablePriorityCount.value = count
    }

    /** Re-tallies the priority group. */
    fun refreshPriorityCount() {
        viewModelScope.launch {
            store.fetchPriorityPeople().let {
                // Any result other than Loaded keeps the previous count instead of clearing it.
                if (it is ConvocatoriaDetailStore.PriorityPeople.Loaded) {
                    mutablePriorityCount.value = ConvocatoriaPriorityGroup.memberCount(it.people)
                }
            }
        }
    }

    /** Fetches the people of the priority group. */
    suspend fun priorityPeople(): ConvocatoriaDetailStore.PriorityPeople =
        store.fetchPriorityPeople()

    /** Adds or removes one person from the priority group. */
    suspend fun setPriorityMember(personId: PersonID, member: Boolean): Boolean? =
        store.setPriorityMember(personId, member)

    suspend fun searchAccounts(query: String): List<OnePadelKnownAccount> =
        container.friends.searchAccounts(query)

    /** Runs [block] against the current publish model, if there is one. */
    fun publishRun(block: suspend (OpenRetaPublishModel) -> Unit) {
        // The model is captured at call time. Without one, the block is never run.
        val model = publish.value ?: return
        viewModelScope.launch { block(model) }
    }

    override fun onCleared() {
        // Stops the live reader when the ViewModel is cleared.
        liveReader.stop()
    }

    val occurrenceId: String get() = route.occurrenceId

    fun declineInvite() {
        viewModelScope.launch { store.declineInvite() }
    }

    /** Starts a tournament from the current roster. */
    fun startTournament(): Boolean {
        // Runs synchronously on the caller's thread, unlike the launched intents.
        return store.startTournamentFromRoster(container.organizer)
    }

    /** The rule that adding [name] as a guest would hit. */
    fun manualEntryPreview(name: String): OccurrenceManualEntryRule? = store.manualEntryPreview(name)

    /**
     * Whether [name] can be added as a guest.
     */
    fun canAddManualEntry(name: String): Boolean {
        return store.canAddManualEntry(name)
    }

    fun manualEntrySuggestions(query: String): List<ConvocatoriaPerson> = store.manualEntrySuggestions(query)

    fun clearManualEntryError() = store.clearManualEntryError()

    fun addManualEntry(name: String, personId: PersonID?, onAdded: () -> Unit) {
        viewModelScope.launch {
            // onAdded runs only when the store reports the guest was added.
            if (store.addManualEntry(name, personId)) {
                onAdded()
            }
        }
    }

    fun removeManualEntry(entry: RemoteOccurrenceRosterEntry) {
        viewModelScope.launch { store.removeManualEntry(entry) }
    }

    fun resolveAsSamePerson(conflict: RemoteOccurrenceNameConflict) {
        viewModelScope.launch { store.resolveAsSamePerson(conflict) }
    }

    fun markHomonyms(conflict: RemoteOccurrenceNameConflict) {
        viewModelScope.launch { store.markHomonyms(conflict) }
    }

    /** The rule that renaming an existing guest to [name] would hit. */
    fun renamePreview(entryId: String, originalName: String, name: String): OccurrenceManualEntryRule? =
        store.renamePreview(entryId, originalName, name)

    /** Whether the guest can be renamed to [name]. */
    fun canRename(entryId: String, originalName: String, name: String): Boolean =
        store.canRename(entryId, originalName, name)

    /** Clears only the rename error. */
    fun clearRenameError() = store.clearRenameError()

    /** Renames one guest; `onSaved` runs on success. */
    fun rename(entryId: String, name: String, onSaved: () -> Unit) {
        viewModelScope.launch {
            // onSaved runs only when the store reports the rename succeeded.
            if (store.renameManualEntry(entryId, name)) onSaved()
        }
    }

    /** Seeds the date sheet from the occurrence already loaded on screen. */
    fun dateDraft(): ConvocatoriaDateDraft? = store.dateDraft()

    /** Debounced preview of the demotions a capacity would cause. */
    fun previewDemotions(capacity: Int, taken: Int) {
        // Each call cancels the previous one, so only a call followed by 300 ms of quiet reaches
        // the store.
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            delay(PREVIEW_DELAY_MILLIS)
            store.previewDemotions(capacity, taken)
        }
    }

    /** Cancels a pending preview and clears the shown one. */
    fun clearDemotionPreview() {
        // Cancelling first keeps a pending preview from appearing after the clear.
        previewJob?.cancel()
        store.clearDemotionPreview()
    }

    /**
     * Holds the pending preview; replaced on each preview call.
     */
    private var previewJob: Job? = null

    /** Updates the date from the draft. `onSaved` runs only on success. */
    fun saveDate(draft: ConvocatoriaDateDraft, onSaved: () -> Unit) {
        viewModelScope.launch {
            if (store.saveDate(draft)) onSaved()
        }
    }

    /** Seeds the series editor from the loaded state. */
    fun seriesDraft(): ConvocatoriaSeriesDraft? = store.seriesDraft()

    /** Saves the whole series. `onSaved` runs only on success. */
    fun saveSeries(draft: ConvocatoriaSeriesDraft, onSaved: () -> Unit) {
        viewModelScope.launch {
            if (store.saveSeries(draft)) onSaved()
        }
    }

    /** Dismisses the series notice. */
    fun dismissSeriesNotice() = store.dismissSeriesNotice()

    /** The prefill for the add-a-date sheet. */
    fun newDateDraft(): ConvocatoriaNewDateDraft = store.newDateDraft()

    /** Adds one future occurrence to the series. */
    fun addDate(startsAt: Instant, capacity: Int) {
        viewModelScope.launch { store.addFutureOccurrence(startsAt, capacity) }
    }

    /** A place search bound to this screen's scope. */
    fun placeSearch(): ConvocatoriaPlaceSearch =
        ConvocatoriaPlaceSearch(container.placeSearcher(), viewModelScope)

    /** Cancels the date; `onRemoved` runs when the occurrence was removed. */
    fun cancelDate(onRemoved: () -> Unit) {
        viewModelScope.launch {
            // Other cancel outcomes leave the screen in place; only REMOVED triggers onRemoved.
            if (store.cancelDate() == ConvocatoriaCancelOutcome.REMOVED) onRemoved()
        }
    }

    /** Loads the summary shown before deleting the series. */
    fun loadDeletionSummary() {
        viewModelScope.launch { store.loadDeletionSummary() }
    }

    /** Deletes the whole series. `onDeleted` runs on success. */
    fun deleteSeries(onDeleted: () -> Unit) {
        viewModelScope.launch {
            // onDeleted runs only when the store reports success.
            if (store.delete(true)) onDeleted()
        }
    }

    private companion object {
        const val PREVIEW_DELAY_MILLIS = 300L
    }
}
