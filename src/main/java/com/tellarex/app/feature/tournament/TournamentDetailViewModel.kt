package com.tellarex.app.feature.tournament

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelResultEntry
import com.tellarex.core.results.OnePadelResultLibrary
import com.tellarex.core.sync.OnePadelResultLinks
import com.tellarex.engine.PersonID
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The view model behind the tournament detail screen. Whether a guest link may be shared is
 * decided only by the guest claim's `isLinkLive`.
 */
class TournamentDetailViewModel(
    private val tournamentId: String,
    private val container: AppContainer,
    /** Clock used for the guest-claim expiry check. */
    private val clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    /**
     * The tournament's own result entry, re-derived whenever the results store changes.
     */
    val entry: StateFlow<OnePadelResultEntry?> = container.results.state
        .map { snapshot ->
            OnePadelResultLibrary.entry(tournamentId, snapshot.entries)
        }
        .distinctUntilChanged()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            container.results.entry(tournamentId),
        )

    /** What the on-court banner shows: this tournament, a different one, or nothing. */
    val onCourt: StateFlow<OnCourt> = combine(
        container.organizer.state,
        container.organizerIsOnCourt,
    ) { organizerState, onCourt ->
        when {
            // Being on court is not enough: the active tournament's ID must also match, ignoring
            // letter case.
            onCourt && organizerState.activeTournamentID.equals(tournamentId, ignoreCase = true) -> OnCourt.THIS_ONE
            // Reached only when the first branch fails, so unsaved progress shows ANOTHER unless
            // this tournament is the one on court.
            organizerState.hasActiveUnsavedProgress -> OnCourt.ANOTHER
            else -> OnCourt.NOTHING
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), OnCourt.NOTHING)

    /** Client-decided sign-in state, for the share sheet. */
    val isSignedIn: StateFlow<Boolean> = container.authStore.state
        .map { state ->
            state.isAuthenticated
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            container.authStore.isAuthenticated,
        )

    /**
     * The flag comes before the ID, the reverse of this method's own scope.
     */
    fun setPrivate(isPrivate: Boolean) = container.results.setPrivacy(isPrivate, tournamentId)

    fun continueRecord(record: TournamentRecord) =
        container.organizer.continueFromRecord(record)

    fun replayRecord(record: TournamentRecord) =
        container.organizer.replayFromRecord(record)

    /**
     * What the share button should do *right now*.
     *
     * A guest-claimed tournament gets its guest link only while the claim's `isLinkLive`
     * holds at the current clock; otherwise nothing is offered, whether signed in or not.
     *
     * Any other tournament gets its tournament link, except that a configured backend
     * requires the user to be signed in.
     */
    fun linkPlan(entry: OnePadelResultEntry, isSignedIn: Boolean): LinkPlan {
        // A guest claim returns from inside let, so the backend and sign-in checks below never
        // apply to a guest-claimed entry.
        entry.guestClaim?.let { claim ->
            return if (claim.isLinkLive(clock())) {
                LinkPlan.Ready(OnePadelResultLinks.guestResult(claim.shareToken))
            } else {
                LinkPlan.None
            }
        }
        // With no backend configured, the tournament link is offered even when signed out.
        return if (!container.backend.config.isConfigured || isSignedIn) {
            LinkPlan.Ready(OnePadelResultLinks.tournament(entry.record.id))
        } else {
            LinkPlan.None
        }
    }

    /** The current profile's person, or null when there is no profile. */
    val viewer: PersonID? get() = container.profiles.profile.value?.personID

    /** Where the organizer's on-court session stands relative to this tournament. */
    enum class OnCourt { NOTHING, THIS_ONE, ANOTHER }

    /**
     * None means the share button offers nothing; Ready carries the URL to share.
     */
    sealed interface LinkPlan {
        data object None : LinkPlan
        data class Ready(val url: String) : LinkPlan
    }
}
