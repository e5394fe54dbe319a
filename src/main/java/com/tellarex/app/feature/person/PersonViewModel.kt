package com.tellarex.app.feature.person

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.app.feature.circle.CircleHighlight
import com.tellarex.app.feature.circle.CircleHighlights
import com.tellarex.core.backend.OnePadelReportReason
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.friends.OnePadelFriendChange
import com.tellarex.core.results.OnePadelMyGameCharts
import com.tellarex.core.results.OnePadelPersonRelationsBuilder
import com.tellarex.core.results.PlayerDossierBuilder
import com.tellarex.core.results.PlayerHistoryPresentation
import com.tellarex.core.results.ResultsCalendar
import com.tellarex.engine.PersonID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The person screen: the dossier, relations and friendship state for one person, built from
 * the result stream ([AppContainer.results]), plus the person's game highlights and charts.
 */
class PersonViewModel(
    private val personId: PersonID,
    private val container: AppContainer,
) : ViewModel() {

    /**
     * The first value is the error message to show, or null when there is none. The second is true
     * once a block has succeeded. dismissBlockError clears only the message.
     */
    private val blockError = MutableStateFlow<Pair<UserFacingMessage?, Boolean>>(null to false)
    private val friendRateLimited = MutableStateFlow(false)

    /**
     * The five-argument inner combine bundles the session flows into a PersonSession, so the outer
     * combine also stays at five sources.
     */
    val state: StateFlow<PersonUiState> = combine(
        container.results.state,
        container.profiles.profile,
        container.hiddenPeople.hidden,
        container.people.people,
        combine(
            container.authStore.state,
            blockError,
            container.friends.list,
            friendRateLimited,
            container.friends.previews,
        ) { auth, blockErr, friends, rateLimited, previews ->
            PersonSession(auth.isAuthenticated, blockErr, friends, rateLimited, previews)
        },
    ) { results, viewerProfile, hidden, people, session ->
        val signedIn = session.signedIn
        val blockErr = session.blockError
        val friends = session.friends
        val friendRateLimited = session.rateLimited
        // An empty profile counts as having no viewer, so isSelf and the relations use no viewer
        // id.
        val viewerPersonId = viewerProfile?.takeUnless { it.isEmpty }?.personID
        val snapshot = people.firstOrNull { it.id == personId }
        val dossier = PlayerDossierBuilder.build(personId, results.records)
        val isSelf = viewerPersonId == personId
        val addedMe = friends.addedMe(personId)
        val preview = session.previews[personId]
        PersonUiState(
            // Likeness name: the people snapshot, then the dossier's own name, then the
            // added-me / cached-preview rows.
            snapshot?.name?.ifEmpty { null }
                ?: dossier.displayName.ifEmpty { addedMe?.displayName?.ifEmpty { null } ?: preview?.displayName ?: "" },
            isSelf,
            hidden.contains(personId),
            // The presence rule: backend signal OR any cached row.
            snapshot != null && snapshot.hasAccount || addedMe != null || preview != null,
            // Only a signed-in viewer, never on their own dossier, and only for a backend account.
            !isSelf && snapshot != null && snapshot.hasAccount && signedIn,
            dossier,
            OnePadelPersonRelationsBuilder.build(viewerPersonId, personId, results.records),
            results.records,
            blockErr.first,
            blockErr.second,
            when {
                // The order matters here. Being signed out, viewing yourself or having hidden the
                // person always gives NONE, even when the person is on the friends list.
                !signedIn || isSelf || hidden.contains(personId) -> PersonFriendship.NONE
                friends.contains(personId) -> PersonFriendship.FRIEND
                addedMe != null -> PersonFriendship.ADD_BACK
                else -> PersonFriendship.ADD
            },
            friendRateLimited,
            preview?.photoUrl,
        )
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, PersonUiState())

    private val mutableGame = MutableStateFlow<PersonGameUi?>(null)

    /** The person's game highlights and charts; null until loaded or when there is nothing to show. */
    val game: StateFlow<PersonGameUi?> = mutableGame.asStateFlow()

    private val mutableReport = MutableStateFlow(PersonReportUi())

    /** The report sheet's state; see [PersonReportUi]. */
    val report: StateFlow<PersonReportUi> = mutableReport.asStateFlow()

    init {
        // Refresh the hidden-people caches for this person on open, then load the game.
        viewModelScope.launch {
            // The refreshes finish before loadGame runs, so its hidden-people check sees the
            // refreshed set.
            container.hiddenPeople.refresh(listOf(personId))
            container.hiddenPeople.refreshAccounts(listOf(personId), container.people)
            loadGame()
        }
    }

    private suspend fun loadGame() {
        // The name comes from whatever the eagerly started state holds when the refreshes finish.
        val snapshotName = state.value.name
        val signedIn = container.authStore.state.value.isAuthenticated
        val viewerPersonId = container.profiles.profile.value?.takeUnless { it.isEmpty }?.personID
        // There is no fetch when signed out, without a viewer id, on your own screen, or for a
        // hidden person. In those cases game stays null.
        if (!signedIn || viewerPersonId == null || viewerPersonId == personId ||
            container.hiddenPeople.hidden.value.contains(personId)
        ) {
            return
        }
        // Failures are silent: the game section simply stays hidden.
        val payload = try {
            container.backend.personGame.fetchPersonGame(personId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            return
        } ?: return
        // The people and hidden sets are read once before the switch to Default, so the whole
        // build uses one snapshot.
        val snapshots = container.people.people.value.associateBy { it.id }
        val hidden = container.hiddenPeople.hidden.value
        val models = withContext(Dispatchers.Default) {
            val allRecords = payload.records {
                // The likeness labels: this person's screen name, else the people snapshot.
                when (it) {
                    // A record slot with no person gets an empty label.
                    null -> ""
                    personId -> snapshotName
                    else -> snapshots[it]?.name.orEmpty()
                }
            }
            // Only the best-partner and nemesis highlights are kept. Hidden people are excluded
            // from them.
            val highlights = CircleHighlights.build(personId, allRecords, hidden::contains)
                .filter { it.kind == CircleHighlight.Kind.BEST_PARTNER || it.kind == CircleHighlight.Kind.NEMESIS }
            val sessions = OnePadelMyGameCharts.sessions(
                PlayerHistoryPresentation(personId, allRecords),
                ResultsCalendar(),
            )
            PersonGameUi(
                highlights,
                OnePadelMyGameCharts.cumulative(sessions),
            ).takeUnless { it.isEmpty }
        }
        mutableGame.value = models
    }

    /**
     * Send a report about this person. `details` is trimmed and capped at [REPORT_MAX_DETAILS];
     * with `alsoBlock` the person is blocked once the report is sent. Ignored while a report is
     * in flight.
     */
    fun sendReport(reason: OnePadelReportReason, details: String, alsoBlock: Boolean, name: String, onSent: () -> Unit) {
        // A second call while a report is sending is dropped.
        if (mutableReport.value.isSending) return
        // The text is trimmed first, then cut. For example, 1,500 characters become the first
        // 1,000, and whitespace-only details are sent as null.
        val text = details.trim().take(REPORT_MAX_DETAILS).ifEmpty { null }
        mutableReport.value = PersonReportUi(isSending = true)
        viewModelScope.launch {
            try {
                container.backend.reports.reportPerson(personId, reason, text, alsoBlock)
                // When alsoBlock is set no thanks banner is shown, and the outcome appears through
                // the block state instead.
                mutableReport.value = PersonReportUi(thanks = !alsoBlock)
                onSent()
                // The block starts only after the report succeeds. A block failure is reported
                // through blockError and leaves the report state unchanged.
                if (alsoBlock) block(name)
            } catch (error: CancellationException) {
                mutableReport.value = PersonReportUi() // cancelled: re-enable, no banner
                throw error
            } catch (_: Exception) {
                mutableReport.value = PersonReportUi(failed = true)
            }
        }
    }

    fun dismissReportFailure() = mutableReport.update { it.copy(failed = false) }

    fun dismissReportThanks() = mutableReport.update { it.copy(thanks = false) }

    /** Hide this person. Failures surface through the block error. */
    fun block(name: String) {
        viewModelScope.launch {
            try {
                container.hiddenPeople.block(personId, name)
                // A success clears any old message and marks the person as blocked.
                blockError.update { null to true }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                blockError.update {
                    // The offline flag lets the message distinguish a lost connection from other
                    // errors.
                    OnePadelUserFacingError.message(error, !container.connectivity.isConnected.value) to false
                }
            }
        }
    }

    fun dismissBlockError() = blockError.update { null to it.second }

    /**
     * Add the person as a friend. The photo comes from the people book first, then the
     * added-me row, then the cached preview.
     */
    fun addFriend() {
        // The name and account flag are taken from the state at the moment of the tap.
        val current = state.value
        val person = container.people.person(personId)
        val photo = person?.photoURL
            ?: container.friends.list.value.addedMe(personId)?.photoUrl
            ?: container.friends.previews.value[personId]?.photoUrl
        viewModelScope.launch {
            val result = container.friends.add(personId, current.name, photo, current.hasAccount)
            // Only RATE_LIMITED changes the screen. The flag stays set until
            // dismissFriendRateLimited is called.
            if (result == OnePadelFriendChange.RATE_LIMITED) friendRateLimited.value = true
        }
    }

    /** Remove the person from the friends list. */
    fun removeFriend() {
        viewModelScope.launch { container.friends.remove(personId) }
    }

    fun dismissFriendRateLimited() { friendRateLimited.value = false }

    /** Creates a [PersonViewModel] for a raw person id. */
    class Factory(private val personId: String, private val container: AppContainer) : ViewModelProvider.Factory {
        /**
         * create always returns a PersonViewModel, whatever modelClass asks for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PersonViewModel(PersonID(personId), container) as T
    }

    companion object {
        const val REPORT_MAX_DETAILS = 1_000
    }
}
