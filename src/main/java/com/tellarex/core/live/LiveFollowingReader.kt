/*
 * Polls a client for the live snapshot of one followed occurrence and publishes the snapshot, its
 * freshness and any user-facing error through one StateFlow. start sets the followed id, fetches
 * once, then, with automatic polling on, loops in a coroutine on the given scope. Every fetch goes
 * through refresh, which hands snapshots to apply and hands null answers or errors to the absent
 * and failure handlers. A change of account in the auth store stops polling and wipes the
 * following state.
 */
package com.tellarex.core.live

import com.tellarex.core.auth.AuthStore
import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.OnePadelUserFacingError
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Foreground reader that follows the live snapshot of one occurrence, optionally through a share token.
 * Each instance keeps its own state; it is not a singleton.
 */
class LiveFollowingReader(
    private val client: LiveFollowingClient,
    private val scope: CoroutineScope,
    private val connectivity: ConnectivityProvider? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val automaticPolling: Boolean = true,
    authStore: AuthStore? = null,
    private val onSnapshotAccepted: (LiveSnapshot) -> Unit = {},
) {
    private var pollJob: Job? = null
    private val mutableState = MutableStateFlow(LiveReaderState())

    val state: StateFlow<LiveReaderState> = mutableState.asStateFlow()

    // The collector runs as long as the scope does, and each emission of accountChanges resets the
    // reader.
    init {
        authStore?.let { store ->
            scope.launch {
                store.accountChanges.collect { accountDidChange() }
            }
        }
    }

    suspend fun start(occurrenceId: String, shareToken: String? = null) {
        val current = mutableState.value
        // Calling start again for an id that is already polling does nothing; the same id while
        // stopped keeps its snapshot and resumes.
        if (current.occurrenceId == occurrenceId && current.isPolling) return
        if (current.occurrenceId != occurrenceId) {
            clear()
        }
        mutableState.update {
            it.copy(occurrenceId = occurrenceId, shareToken = shareToken, isPolling = true)
        }
        refresh()
        // isPolling is checked again because stop or an account change can run while the first
        // refresh is suspended.
        if (automaticPolling && mutableState.value.isPolling) {
            pollJob?.cancel()
            pollJob = scope.launch {
                // The first wait comes before any fetch in the loop, since start has just fetched.
                // The interval is recomputed each turn from the latest phase, so a snapshot in
                // ROUND_ACTIVE waits 15000 ms and any other phase, or no snapshot, waits 60000 ms.
                delay(currentIntervalMillis())
                while (mutableState.value.isPolling) {
                    refresh()
                    delay(currentIntervalMillis())
                }
            }
        }
    }

    fun stop() {
        mutableState.update { it.copy(isPolling = false) }
        pollJob?.cancel()
        pollJob = null
    }

    suspend fun refresh() {
        // Without a followed occurrence this returns without fetching.
        val occurrenceId = mutableState.value.occurrenceId ?: return
        try {
            val incoming = client.fetch(
                occurrenceId = occurrenceId,
                shareToken = mutableState.value.shareToken,
            )
            // Drop results for an occurrence that is no longer followed.
            if (mutableState.value.occurrenceId != occurrenceId) return
            if (incoming == null) {
                handleAbsent()
            } else {
                apply(incoming)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that stopping the poll job is not reported as a fetch
            // failure.
            throw error
        } catch (error: Exception) {
            if (mutableState.value.occurrenceId != occurrenceId) return
            handleFailure(error)
        }
    }

    fun apply(incoming: LiveSnapshot) {
        val accepted = LiveSnapshotMerger.apply(incoming, mutableState.value.snapshot)
        // A null from the merger means the incoming snapshot was not taken. The existing snapshot
        // is still marked fresh because the fetch succeeded.
        if (accepted == null) {
            if (mutableState.value.snapshot != null) markFresh()
            return
        }
        mutableState.update { it.copy(snapshot = accepted) }
        markFresh()
        // The callback fires only for snapshots the merger accepted.
        onSnapshotAccepted(accepted)
    }

    // Clearing occurrenceId makes any in-flight refresh drop its result through the id check.
    internal fun accountDidChange() {
        stop()
        clear()
        mutableState.update { it.copy(occurrenceId = null) }
    }

    private fun clear() {
        mutableState.update {
            it.copy(
                snapshot = null,
                freshness = LiveFollowingFreshness.None,
                lastUpdated = null,
                errorMessage = null,
            )
        }
    }

    private fun currentIntervalMillis(): Long = when (mutableState.value.snapshot?.phase) {
        LivePhase.ROUND_ACTIVE,
        LivePhase.ROUND_READY,
        LivePhase.ROUND_PAUSED,
        -> ACTIVE_ROUND_INTERVAL_MS

        else -> IDLE_INTERVAL_MS
    }

    private fun markFresh() {
        mutableState.update {
            it.copy(
                freshness = LiveFollowingFreshness.Fresh,
                lastUpdated = clock.instant(),
                errorMessage = null,
            )
        }
    }

    private fun handleAbsent() {
        mutableState.update {
            // A null answer means None if no snapshot was ever held. After a snapshot was shown,
            // it counts as lost access, so the snapshot is dropped and marked Unauthorized.
            if (it.snapshot == null) {
                it.copy(freshness = LiveFollowingFreshness.None)
            } else {
                it.copy(
                    snapshot = null,
                    freshness = LiveFollowingFreshness.Unauthorized,
                    lastUpdated = null,
                )
            }
        }
    }

    private fun handleFailure(error: Exception) {
        // Only a provider that reports false counts as offline; a missing provider counts as
        // online.
        val offline = connectivity?.isConnected?.value == false
        mutableState.update {
            it.copy(errorMessage = OnePadelUserFacingError.message(error, offline))
        }

        // The error message is set first, and the freshness is chosen after it. NotAvailable takes
        // the absent path, while NotOrganizer drops the snapshot whether or not one is held.
        when (error) {
            is LiveFollowingError.NotAvailable -> handleAbsent()
            is LiveFollowingError.NotOrganizer -> {
                mutableState.update {
                    it.copy(
                        snapshot = null,
                        freshness = LiveFollowingFreshness.Unauthorized,
                        lastUpdated = null,
                    )
                }
            }

            is LiveFollowingError.UnsupportedSchema -> markStale()
            else -> {
                // For any other error, the snapshot is kept and its freshness becomes Stale when
                // online or Offline when not.
                if (!offline) {
                    markStale()
                } else {
                    mutableState.update { it.copy(freshness = LiveFollowingFreshness.Offline) }
                }
            }
        }
    }

    private fun markStale() {
        mutableState.update {
            it.copy(
                freshness = LiveFollowingFreshness.Stale(it.lastUpdated ?: clock.instant()),
            )
        }
    }

    companion object {
        const val ACTIVE_ROUND_INTERVAL_MS = 15_000L
        const val IDLE_INTERVAL_MS = 60_000L
    }
}
