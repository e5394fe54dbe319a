/*
 * Merges four state sources (results, profile, history filter and hidden people) into one MyGameUi
 * value, rebuilt by compose each time any of them emits. refresh reloads results, and the new
 * results state reaches the UI through the combine. setFilter changes only the history filter
 * input, so it affects only the history list.
 */
package com.tellarex.app.feature.mygame

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.tellarex.app.AppContainer
import com.tellarex.app.feature.circle.CircleHighlight
import com.tellarex.app.feature.circle.CircleHighlights
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.results.OnePadelHistoryFilter
import com.tellarex.core.results.OnePadelMyGameCharts
import com.tellarex.core.results.OnePadelMyGameFilter
import com.tellarex.core.results.OnePadelResultEntry
import com.tellarex.core.results.PlayerDossierBuilder
import com.tellarex.core.results.PlayerHistoryPresentation
import com.tellarex.core.results.ResultsCalendar
import com.tellarex.engine.PersonID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs My Game: the player's own performance dashboard.
 *
 * Results, profile, history filter and hidden people are combined into one [MyGameUi] state. An empty profile is
 * treated as no profile.
 *
 * Transformations run on [Dispatchers.Default] to keep them off the UI thread.
 */
class MyGameViewModel(
    private val container: AppContainer,
    private val clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    /**
     * Read by the combine below; the UI changes it through setFilter, and only historyEntries
     * depends on it.
     */
    val historyFilter = MutableStateFlow(OnePadelHistoryFilter.ALL)

    /** True while an on-demand refresh runs. */
    val isRefreshing = MutableStateFlow(false)

    /**
     * Each source is a StateFlow that already holds a value, so combine emits as soon as it is
     * collected. The initial value is built synchronously from the current source values so the
     * first read is populated. Upstream work continues for 5 seconds after the last collector
     * leaves, so quick resubscriptions reuse it.
     */
    val ui: StateFlow<MyGameUi> = combine(
        container.results.state,
        container.profiles.profile,
        historyFilter,
        container.hiddenPeople.hidden,
    ) { state, profile, filter, hidden -> compose(state.entries, profile?.takeUnless(UserProfile::isEmpty), filter, hidden) }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            compose(
                container.results.state.value.entries,
                container.profiles.profile.value?.takeUnless(UserProfile::isEmpty),
                OnePadelHistoryFilter.ALL,
                container.hiddenPeople.hidden.value,
            ),
        )

    init {
        // Initial load.
        refresh()
    }

    fun refresh() {
        // The flag is checked before launching, so a call made while a load is in progress returns
        // without starting another load.
        if (isRefreshing.value) return // suppress overlapping refreshes
        viewModelScope.launch {
            isRefreshing.value = true
            // The finally block clears the flag even if load throws or the coroutine is cancelled;
            // otherwise every later refresh would be ignored.
            try {
                container.results.load()
            } finally {
                isRefreshing.value = false
            }
        }
    }

    fun setFilter(filter: OnePadelHistoryFilter) {
        historyFilter.value = filter
    }

    /**
     * One pure snapshot composition. Filtered entries preserve input order.
     * A missing profile reduces every identity-dependent field to null or empty.
     */
    private fun compose(
        entries: List<OnePadelResultEntry>,
        profile: UserProfile?,
        filter: OnePadelHistoryFilter,
        hidden: Set<PersonID>,
    ): MyGameUi {
        // One calendar instance is shared by the filter and every chart call in this snapshot.
        val calendar = ResultsCalendar()
        val records = entries.map { it.record }

        // The filter works on bare records, so its result is mapped back to entries by id. For
        // example, if entries hold ids a, b, c and the filter keeps c and a, visible becomes a, c.
        // clock() is read once for each composition.
        val visible: List<OnePadelResultEntry> = OnePadelMyGameFilter().apply(records, clock(), calendar).let { filtered ->
            val ids = filtered.map { it.id }.toSet()
            entries.filter { it.id in ids }
        }
        val visibleRecords = visible.map { it.record }

        // The lifetime presentation uses all records, while dossier, filteredCount and the
        // trajectory pages use only the filtered ones.
        val overall = profile?.personID?.let { PlayerHistoryPresentation(personID = it, records = records) }
        val hasRecords = records.isNotEmpty()
        val dossier = profile?.personID?.let { PlayerDossierBuilder.build(personID = it, records = visibleRecords) }
        val filteredCount = visibleRecords.size

        // Hidden people are passed only here, so they affect the circle highlights and nothing
        // else.
        val partnersRivals: List<CircleHighlight> = profile?.personID?.let {
            CircleHighlights.build(viewer = it, records = records, isHidden = { id -> id in hidden })
        } ?: emptyList()

        // Trajectory pages are built even without a profile, with a null viewer; reversing flips
        // the order that trajectoryPages returns.
        val pages = OnePadelMyGameCharts.trajectoryPages(records = visibleRecords, viewerPersonID = profile?.personID)
            .reversed()
        val sessions = overall?.let { OnePadelMyGameCharts.sessions(history = it, calendar = calendar) }
            ?: emptyList()
        val weekdays = overall?.let { OnePadelMyGameCharts.weekdayMap(history = it, calendar = calendar) }
        val formats = overall?.let { OnePadelMyGameCharts.averagePositionByFormat(history = it) }
        // Without a profile, overall is null and the comparison with true yields false.
        val hasLockedCharts = overall?.let {
            OnePadelMyGameCharts.nextUnlock(history = it, calendar = calendar) != null
        } == true
        // The history filter narrows the already filtered entries, not the full list.
        val historyEntries = filter.apply(visible, profile?.personID)

        return MyGameUi(
            profile = profile,
            hasRecords = hasRecords,
            overall = overall,
            dossier = dossier,
            filteredCount = filteredCount,
            partnersRivals = partnersRivals,
            trajectoryPages = pages,
            sessions = sessions,
            weekdays = weekdays,
            formats = formats,
            hasLockedCharts = hasLockedCharts,
            historyEntries = historyEntries,
        )
    }
}
