package com.tellarex.core.sync

import com.tellarex.core.auth.AuthStore
import com.tellarex.core.backend.AccountHistorySync
import com.tellarex.core.backend.CloudSyncClient
import com.tellarex.core.backend.CloudSyncService
import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.SyncQueue
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.people.OnePadelHiddenPeople
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.people.OnePadelPerson
import com.tellarex.core.profile.ProfileStore
import com.tellarex.core.results.OnePadelResultReader
import com.tellarex.core.results.ReceivedTournamentHistoryStore
import com.tellarex.core.store.DocumentStore
import com.tellarex.core.store.TournamentHistoryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns the account-sync surface: the cloud sync service, profile and account-history sync, plus
 * the lifecycle behaviour that keeps them running. Constructing this object starts nothing —
 * every background job awaits [start].
 */
class AccountSync(
    client: CloudSyncClient<TournamentRecord>,
    fetchHostedRecords: (suspend () -> List<TournamentRecord>)?,
    private val auth: AuthStore,
    internal val history: TournamentHistoryStore,
    private val people: OnePadelPeopleBook,
    private val profiles: ProfileStore,
    private val hiddenPeople: OnePadelHiddenPeople,
    receivedStore: ReceivedTournamentHistoryStore,
    private val results: OnePadelResultReader,
    documents: DocumentStore,
    private val prefs: KeyValueStore,
    private val connectivity: ConnectivityProvider,
    private val scope: CoroutineScope,
) {
    /**
     * Key of the finished-notification ledger; [accountDidChange] clears it on sign-out.
     */
    companion object {
        const val NOTIFIED_FINISHED_KEY = "onepadel.notifiedFinishedOccurrences"
    }

    private var started = false

    val service: CloudSyncService<TournamentRecord> = CloudSyncService(client, auth, SyncQueue(prefs), prefs) { it.id }

    val profile: ProfileSync = ProfileSync(client, service, auth, profiles)

    val accountHistory: AccountHistorySync<TournamentRecord> = AccountHistorySync(
        fetchHostedRecords = fetchHostedRecords,
        auth = auth,
        store = TournamentAccountHistory(history, people, receivedStore, documents),
        upload = service::syncTournament,
        pendingUploads = service::pendingRecordIds,
        prefs = prefs,
        scope = scope,
    )

    /**
     * Idempotent lifecycle start: wire onSave-driven sync, queue replay on reconnect,
     * account-change reconciliation, an initial profile reconcile, the account-history sync, and
     * the initial hidden-people pass.
     */
    fun start() {
        // A second call returns here, so listeners and collectors are never wired twice and saves
        // never sync twice.
        if (started) return
        started = true

        // Any tournament the store persists syncs its record automatically.
        history.onSave = { record -> scope.launch { service.syncTournament(record) } }

        // Replay the offline queue once on each false-to-true connectivity change, so records
        // queued while offline reach the hosted side.
        scope.launch {
            // Starting false means that if the first emitted value is already connected, the queue
            // replays once at startup as well.
            var wasConnected = false
            connectivity.isConnected.collect { connected ->
                if (connected && !wasConnected) {
                    // Uses the records snapshot at the moment of reconnection.
                    service.flushPendingQueue(history.records.value)
                    profile.reconcileProfile()
                }
                // Updated after the check, so repeated true values trigger nothing; only a
                // false-to-true change replays.
                wasConnected = connected
            }
        }

        // A null userId means sign-out; every emission is handled, including repeats of the same
        // id.
        scope.launch { auth.accountChanges.collect { userId -> accountDidChange(userId) } }
        scope.launch { profile.reconcileProfile() }
        accountHistory.start()
        refreshHiddenPeople()
    }

    /**
     * Replays the offline queue against the current history store records.
     */
    fun flushPendingQueue() {
        // Returns before the replay finishes; the work runs in [scope].
        scope.launch { service.flushPendingQueue(history.records.value) }
    }

    /**
     * Reconciles every account-change side effect: the result reader resets, the
     * finished-notification ledger clears on sign-out, and the hidden-people set refreshes for
     * the new identity.
     */
    internal fun accountDidChange(userId: String?) {
        results.accountDidChange()

        // Sign-out: drop profile linkage and forget which finished occurrences were notified.
        if (userId == null) {
            profiles.clearIfLinkedToAnAccount()
            // The ledger is overwritten with an empty list rather than removed.
            prefs.putStringList(NOTIFIED_FINISHED_KEY, emptyList())
        }
        refreshHiddenPeople()
    }

    /** Reloads the hidden-people set for the current account. */
    private fun refreshHiddenPeople() {
        // The identity switch happens synchronously, before either refresh is launched.
        hiddenPeople.accountDidChange(auth.currentUserId)
        // The ids are captured before launching, so both refreshes use the people list as it
        // stands at this call, not when the coroutine runs.
        val ids = people.people.value.map(OnePadelPerson::id)
        scope.launch {
            hiddenPeople.refresh(ids)
            hiddenPeople.refreshAccounts(ids, people)
        }
    }
}
