/*
 * Turns the friend list, search text, filter, live account search, suggestions and hidden people
 * into one CircleUiState stream for the Circle screen. Search text is trimmed, deduplicated and
 * debounced by length before it reaches searchAccounts, and the latest result joins the other
 * inputs in a combine that runs on Dispatchers.Default. Opening the search sheet starts a
 * suggestions load, and closing it cancels the load and clears the list. Adds go through change,
 * which raises a rate-limited flag that stays set until the screen dismisses it.
 */
package com.tellarex.app.feature.circle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.OnePadelSuggestedPerson
import com.tellarex.core.friends.OnePadelFriendChange
import com.tellarex.core.friends.OnePadelFriends
import com.tellarex.core.friends.OnePadelFriendsFilter
import com.tellarex.engine.PersonID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the Circle screen state. `[OnePadelFriends]` does the backend work;
 * the screen just collects `[state]` and calls intents.
 */
class CircleViewModel(
    private val friends: OnePadelFriends,
    private val hidden: StateFlow<Set<PersonID>> = MutableStateFlow(emptySet()),
) : ViewModel() {

    /**
     * Holds the text exactly as typed. Only the online branch trims it, so state.query keeps any
     * surrounding spaces.
     */
    private val query = MutableStateFlow("")

    /** Whether the search sheet is open — *not* how many letters are in it. */
    private val searchActive = MutableStateFlow(false)
    private val suggestions = MutableStateFlow<List<OnePadelSuggestedPerson>>(emptyList())
    /**
     * Kept so that closing the sheet can cancel a load that is still running.
     */
    private var suggestionsJob: Job? = null
    private val filter = MutableStateFlow(OnePadelFriendsFilter.ALL)
    /**
     * Only change sets this to true, and only dismissRateLimited clears it.
     */
    private val rateLimited = MutableStateFlow(false)

    // Debounced: wait until typing stops, then hit the server.
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    private val online: StateFlow<List<OnePadelKnownAccount>> = query
        .map { it.trim() }
        .distinctUntilChanged()
        .debounce { text -> if (text.length < OnePadelFriends.MINIMUM_SEARCH_LENGTH) 0 else SEARCH_DELAY_MILLIS }
        .mapLatest { text -> friends.searchAccounts(text) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The outer combine already takes five flows, so the other four are combined first into a Pair
     * of the rate-limit flag and this holder, which the lambda destructures as (limited, search).
     */
    private class Search(
        val active: Boolean,
        val suggestions: List<OnePadelSuggestedPerson>,
        val hidden: Set<PersonID>,
    )

    // Building the screen state runs on Dispatchers.Default.
    val state: StateFlow<CircleUiState> = combine(
        friends.list,
        query,
        filter,
        online,
        combine(
            rateLimited,
            searchActive,
            suggestions,
            hidden,
        ) { limited, active, suggested, hiddenIds -> limited to Search(active, suggested, hiddenIds) },
    ) { list, text, selected, found, (limited, search) ->
        val matching = list.matching(text)
        // These are the ids of the friends that match the text, so ranked lists only the people
        // that friends also shows.
        val matched = matching.map { it.personId }.toSet()
        // With the sheet closed and blank text there are no suggestions. If the sheet is open, or
        // any text is typed, suggestions are computed with hidden people passed in.
        val suggested = if (!search.active && text.isBlank()) {
            emptyList()
        } else {
            list.suggestions(search.suggestions, text, search.hidden)
        }
        // Online results drop these ids, so a person shown as a suggestion is not listed a second
        // time.
        val suggestedIds = suggested.map { it.account.personId }.toSet()
        CircleUiState(
            list = list,
            filter = selected,
            query = text,
            searchActive = search.active,
            friends = matching,
            ranked = list.ranked(selected).filter { it.personID in matched },
            // Suggestions show as soon as the sheet opens, even before anything
            // is typed.
            suggested = suggested,
            // The live account search only shows results from two characters on.
            online = if (text.trim().length < OnePadelFriends.MINIMUM_SEARCH_LENGTH) emptyList() else
                found.filterNot {
                    // found comes from the debounced stream, so it can lag the current text. Text
                    // shorter than the minimum still triggers searchAccounts without delay, but
                    // its result is hidden here.
                    list.contains(it.personId) || it.personId == list.viewer ||
                        it.personId in suggestedIds
                },
            rateLimited = limited,
        )
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, CircleUiState())

    init {
        // This is the only automatic load of the friend list and runs once per ViewModel.
        viewModelScope.launch { friends.refresh() }
    }

    fun setQuery(text: String) {
        query.update { text }
    }

    fun setSearchActive(active: Boolean) {
        // A repeated open does not start a second load, and a repeated close does not clear the
        // list again.
        if (searchActive.value == active) return
        searchActive.value = active
        if (active) {
            suggestionsJob = viewModelScope.launch { suggestions.value = friends.suggestions() }
        } else {
            // Cancelling before clearing keeps a late result from refilling the list after the
            // sheet has closed.
            suggestionsJob?.cancel()
            suggestionsJob = null
            suggestions.value = emptyList()
        }
    }

    fun setFilter(value: OnePadelFriendsFilter) {
        filter.update { value }
    }

    /**
     * Suspends in the caller's scope, unlike the launch in init.
     */
    suspend fun refresh() {
        friends.refresh()
    }

    fun add(personId: PersonID, name: String, photoUrl: String?) = change {
        friends.add(personId, name, photoUrl, true)
    }

    /**
     * Hands the name and photo already known for this person to `[friends]`,
     * ahead of any server answer.
     */
    fun rememberPreview(personId: PersonID, name: String, photoUrl: String?) {
        friends.rememberPreview(personId, name, photoUrl)
    }

    fun dismissRateLimited() {
        rateLimited.update { false }
    }

    private fun change(work: suspend () -> OnePadelFriendChange) {
        viewModelScope.launch {
            // Any other result leaves the flag unchanged, so an earlier rate-limit notice stays
            // until it is dismissed.
            if (work() == OnePadelFriendChange.RATE_LIMITED) rateLimited.value = true
        }
    }

    /**
     * modelClass is not checked, so every request returns a CircleViewModel cast to T.
     */
    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CircleViewModel(container.friends, container.hiddenPeople.hidden) as T
    }

    companion object {
        /** How long to wait after typing stops before searching the server. */
        const val SEARCH_DELAY_MILLIS = 150L
    }
}
