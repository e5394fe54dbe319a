/*
 * Shows one person's invite candidates as rows and runs the add and invite actions on them. A
 * private Local state flow holds the fetched candidates, the series ids invited in this session,
 * the occurrence ids with an action in flight, and the current error. The public state combines
 * Local with the shared people list and asks PersonInviteRules for each candidate's action. Every
 * action goes through act, which blocks repeats, clears the error, runs the work and catches
 * failures. Candidates are fetched at start only when signed in, and fetched again after an add
 * and after some invite results.
 */
package com.tellarex.app.feature.person

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.backend.InviteCandidate
import com.tellarex.core.backend.OnePadelRosterName
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.SeriesInviteClient
import com.tellarex.core.backend.SeriesInviteResult
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.engine.PersonID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Lists one person's invite candidates as actionable rows, classified by
 * [PersonInviteRules]; invites the person into series or hands off a share
 * link where a direct invite is not possible.
 */
class PersonInviteViewModel(
    private val personId: PersonID,
    private val container: AppContainer,
) : ViewModel() {

    /**
     * Only raw inputs live here; rows are derived in state, so they never drift from candidates,
     * invited or busy.
     */
    private val local = MutableStateFlow(Local())

    /** One-shot share-link hand-offs. */
    private val shares = Channel<PersonInviteShare>(Channel.BUFFERED)
    /**
     * Each share request reaches one collector once; sends queue in the channel buffer while
     * nothing collects.
     */
    val shareRequests = shares.receiveAsFlow()

    /**
     * Eagerly starts collecting at creation, so the empty PersonInviteState() is seen only until
     * the first combine emits.
     */
    val state: StateFlow<PersonInviteState> =
        combine(local, container.people.people) { local, people ->
            val person = people.firstOrNull { it.id == personId }
            // A person missing from the list counts as having no account.
            val hasAccount = person?.hasAccount == true
            PersonInviteState(
                rows = local.candidates.mapNotNull { candidate ->
                    val action = PersonInviteRules.action(
                        candidate = candidate,
                        hasAccount = hasAccount,
                        wasInvited = candidate.seriesId in local.invited,
                    ) ?: return@mapNotNull null
                    // Candidates whose rule returns null have already been dropped; busy is keyed
                    // by occurrence id, matching the key used by act.
                    PersonInviteRow(candidate, action, candidate.occurrenceId in local.busy)
                },
                error = local.error,
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, PersonInviteState())

    init {
        viewModelScope.launch {
            // When not signed in nothing is fetched, so candidates stay empty and no rows show.
            if (container.authStore.isAuthenticated) load()
        }
    }

    /**
     * A failure in addManualEntry skips load and surfaces through act's error handling.
     */
    fun add(row: PersonInviteRow, name: String) = act(row) {
        container.seriesClient.addManualEntry(
            occurrenceId = row.candidate.occurrenceId,
            displayName = OnePadelRosterName.clean(name),
            personId = personId,
        )
        load()
    }

    fun invite(row: PersonInviteRow) = act(row) {
        val candidate = row.candidate
        // The account flag is read fresh from the people store at tap time, not taken from the
        // row.
        val hasAccount = container.people.person(personId)?.hasAccount == true
        if (!hasAccount) {
            // No account: hand off a share link instead.
            candidate.invite?.let { shares.send(PersonInviteShare(candidate, it)) }
            return@act
        }
        val result = client.invite(candidate.seriesId, personId.rawValue)
        when {
            // Recording the series id makes the row's action recompute with wasInvited true,
            // without a reload.
            result.isDelivered ->
                local.update { it.copy(invited = it.invited + candidate.seriesId) }
            // NO_ACCOUNT for a non-organizer falls through to the generic error; with no invite on
            // the candidate, nothing is sent.
            result == SeriesInviteResult.NO_ACCOUNT && candidate.isOrganizer -> {
                // Hand off a share link.
                candidate.invite?.let { shares.send(PersonInviteShare(candidate, it)) }
            }
            result == SeriesInviteResult.LIMIT_REACHED ->
                local.update { it.copy(error = UserFacingMessage(UserFacingError.INVITE_LIMIT_REACHED)) }
            // Reload so the list picks up the server's current state for that series.
            result == SeriesInviteResult.ALREADY_IN || result == SeriesInviteResult.DECLINED -> load()
            result == SeriesInviteResult.NOT_OPEN ->
                local.update { it.copy(error = UserFacingMessage(UserFacingError.INVITE_DATE_NOT_OPEN)) }
            else ->
                local.update { it.copy(error = UserFacingMessage(UserFacingError.GENERIC)) }
        }
    }

    fun dismissError() = local.update { it.copy(error = null) }

    /**
     * Failures are stored as an error rather than thrown; on failure the previous candidates stay
     * in place.
     */
    private suspend fun load() {
        try {
            val candidates = client.listCandidates(personId.rawValue)
            local.update { it.copy(candidates = candidates) }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine can stop instead of turning it into an
            // error.
            throw cause
        } catch (cause: Exception) {
            local.update {
                // The second argument is true when the device is offline.
                it.copy(
                    error = OnePadelUserFacingError.message(
                        cause, !container.connectivity.isConnected.value,
                    ),
                )
            }
        }
    }

    /**
     * A getter, so container.backend is read again on each use.
     */
    private val client: SeriesInviteClient get() = container.backend.seriesInvites

    private fun act(row: PersonInviteRow, work: suspend () -> Unit) {
        val key = row.candidate.occurrenceId
        // A second tap on the same occurrence while its work runs is ignored.
        if (key in local.value.busy) return
        local.update { it.copy(busy = it.busy + key, error = null) }
        viewModelScope.launch {
            try {
                work()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                local.update {
                    it.copy(
                        error = OnePadelUserFacingError.message(
                            cause, !container.connectivity.isConnected.value,
                        ),
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so the row always becomes tappable
                // again.
                local.update { it.copy(busy = it.busy - key) }
            }
        }
    }

    /**
     * invited holds series ids; busy holds occurrence ids.
     */
    private data class Local(
        val candidates: List<InviteCandidate> = emptyList(),
        val invited: Set<String> = emptySet(),
        val busy: Set<String> = emptySet(),
        val error: UserFacingMessage? = null,
    )

    class Factory(private val personId: String, private val container: AppContainer) :
        ViewModelProvider.Factory {

        /**
         * Whatever modelClass is asked for, a PersonInviteViewModel is returned and cast to T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PersonInviteViewModel(PersonID(personId), container) as T
    }
}
