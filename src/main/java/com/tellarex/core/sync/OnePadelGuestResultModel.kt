/*
 * Loads a guest-shared tournament result by its token and lets a signed-in user claim one of its
 * player names, publishing both the load phase and the claim phase through a single StateFlow.
 * load first restores any earlier claim from the received history store and then fetches the page.
 * claim calls the backend, merges the claim into that store and refreshes the reader cache. Every
 * path ends in rebuild, which derives the displayed record from the page, the claimed name and the
 * viewer, so the record has to be rebuilt whenever any of these changes.
 */
package com.tellarex.core.sync

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.core.backend.GuestResultPage
import com.tellarex.core.backend.GuestResultRecord
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.backend.uuidParam
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelResultReader
import com.tellarex.core.results.ReceivedTournamentHistoryStore
import com.tellarex.engine.PersonID

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class OnePadelGuestResultModel(
    val token: String,
    private val client: GuestResultClient,
    private val account: AuthStateProvider,
    private val receivedStore: ReceivedTournamentHistoryStore,
    private val reader: OnePadelResultReader,
    private val viewer: () -> PersonID?,
    private val isOffline: () -> Boolean = { false },
) {
    // Gone covers two cases: the backend returned no page, or the feature is not deployed.
    sealed interface Phase {
        data object Loading : Phase
        data object Ready : Phase
        data object Gone : Phase
        data class Failed(val message: UserFacingMessage) : Phase
    }

    sealed interface ClaimPhase {
        data object Idle : ClaimPhase
        data class Claiming(val name: String) : ClaimPhase
        data class Claimed(val name: String) : ClaimPhase
        data object Unavailable : ClaimPhase
        data class Failed(val message: UserFacingMessage) : ClaimPhase
    }

    data class State(
        val phase: Phase = Phase.Loading,
        val page: GuestResultPage? = null,
        val record: TournamentRecord? = null,
        val claimPhase: ClaimPhase = ClaimPhase.Idle,
    ) {
        val expiresAt: Instant?
            get() = page?.expiresAt

        /**
         * Sorting by position and then deduplicating keeps each name at its best position. For
         * example, standings (2 "A"), (1 "B"), (3 "A") yield ["B", "A"].
         */
        val claimableNames: List<String>
            get() = (page?.result?.standings.orEmpty())
                .sortedBy { it.position }
                .map { it.playerName }
                .distinct()

        val claimedName: String?
            get() = (claimPhase as? ClaimPhase.Claimed)?.name
    }

    val isSignedIn: Boolean
        get() = account.currentUserId != null

    // The viewer is only known once a name on this result has been claimed.
    val viewerPersonID: PersonID?
        get() = if (state.value.claimedName != null) viewer() else null

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    // Loading is set only when no page is held yet, so a reload keeps showing the previous page
    // until the fetch finishes.
    suspend fun load() {
        refreshClaimFromHistory()
        if (state.value.page == null) mutableState.update { it.copy(phase = Phase.Loading) }
        try {
            val page = client.fetchGuestResult(token)
            if (page == null) {
                // Clears page and record so that Gone never shows stale data.
                mutableState.update { it.copy(phase = Phase.Gone, page = null, record = null) }
                return
            }
            mutableState.update { it.copy(page = page) }
            // The record is built before Ready is published, so a Ready state always carries a
            // record.
            rebuild()
            mutableState.update { it.copy(phase = Phase.Ready) }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing a Failed error.
            throw cancellation
        } catch (_: SocialSyncError.FeatureNotDeployed) {
            mutableState.update { it.copy(phase = Phase.Gone) }
        } catch (error: Exception) {
            mutableState.update {
                it.copy(phase = Phase.Failed(OnePadelUserFacingError.message(error, isOffline())))
            }
        }
    }

    // Returns false without a request when the user is signed out or a claim is already in flight.
    // The user id is captured here so a switch of account can be detected once the request
    // returns.
    suspend fun claim(name: String): Boolean {
        val userId = account.currentUserId ?: return false
        if (state.value.claimPhase is ClaimPhase.Claiming) return false
        mutableState.update { it.copy(claimPhase = ClaimPhase.Claiming(name)) }
        try {
            val claim = client.claimGuestResult(token, name)
            // The signed-in account changed while the claim was in flight.
            if (account.currentUserId != userId) {
                mutableState.update { it.copy(claimPhase = ClaimPhase.Idle) }
                return false
            }
            // A failed merge is swallowed, so the claim still counts as successful.
            runCatching {
                receivedStore.merge(listOf(GuestResultRecord.entry(claim, viewer())), userId)
            }
            reader.refreshFromCache()
            // Claimed must be set before rebuild, because rebuild reads claimedName and
            // viewerPersonID from state.
            mutableState.update { it.copy(claimPhase = ClaimPhase.Claimed(claim.playerName)) }
            rebuild()
            return true
        } catch (cancellation: CancellationException) {
            // Resets to Idle so a cancelled claim does not block later claims through the Claiming
            // guard.
            mutableState.update { it.copy(claimPhase = ClaimPhase.Idle) }
            throw cancellation
        } catch (_: SocialSyncError.FeatureNotDeployed) {
            mutableState.update { it.copy(claimPhase = ClaimPhase.Unavailable) }
            return false
        } catch (error: Exception) {
            mutableState.update {
                it.copy(claimPhase = ClaimPhase.Failed(OnePadelUserFacingError.message(error, isOffline())))
            }
            return false
        }
    }

    // Skipped during a claim so the in-flight Claiming phase is not overwritten. Otherwise it
    // looks for the first history entry whose claim matches this token. If the user is signed out,
    // the store throws or no entry matches, the phase falls back to Idle, which also replaces an
    // earlier Failed or Unavailable phase.
    fun refreshClaimFromHistory() {
        if (state.value.claimPhase is ClaimPhase.Claiming) return
        val shareToken = uuidParam(token)
        val userId = account.currentUserId
        val claimedName = userId?.let { currentUserId ->
            runCatching { receivedStore.entries(currentUserId) }.getOrNull()
                ?.firstNotNullOfOrNull { entry ->
                    entry.guestClaim?.takeIf { it.shareToken == shareToken }?.playerName
                }
        }
        val phase = claimedName?.let(ClaimPhase::Claimed) ?: ClaimPhase.Idle
        mutableState.update { it.copy(claimPhase = phase) }
        rebuild()
    }

    private fun rebuild() {
        // Does nothing until a page has been loaded.
        val page = state.value.page ?: return
        val record = GuestResultRecord.make(
            payload = page.result,
            token = token,
            claimedName = state.value.claimedName,
            viewer = viewerPersonID,
        )
        mutableState.update { it.copy(record = record) }
    }
}
