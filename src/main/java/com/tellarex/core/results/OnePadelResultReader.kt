/*
 * Keeps one observable list of result entries by merging local tournament records with a
 * per-account cache of received history. The list is rebuilt whenever local records emit or the
 * cache is reread. For a signed-in account, load rereads the cache, then fetches remote results
 * and guest claims, reconciles them with the cache, writes the merged list back and reads it
 * again. A generation counter lets accountDidChange or a newer load invalidate a refresh that is
 * still running, so that refresh's flags and cache write are dropped.
 */
package com.tellarex.core.results

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.store.TournamentHistoryStore
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Lector único de resultados.
 *
 * Compone el historial local con lo recibido en caché al arrancar. El
 * refresco remoto corre bajo demanda con `load`.
 */
class OnePadelResultReader(
    private val localStore: TournamentHistoryStore,
    private val receivedStore: ReceivedTournamentHistoryStore,
    private val source: ReceivedHistorySource,
    private val account: AuthStateProvider,
    scope: CoroutineScope,
) {
    data class State(
        val entries: List<OnePadelResultEntry> = emptyList(),
        val isLoading: Boolean = false,
        val isStale: Boolean = false,
    ) {
        /**
         * Recomputed by mapping entries on every access.
         */
        val records: List<TournamentRecord> get() = entries.map { it.record }
    }

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * Each load takes a fresh token from this counter, and accountDidChange bumps it, so an older
     * load sees a mismatch and stops.
     */
    private val generation = AtomicInteger()

    /** Última caché leída y compuesta; los cambios locales la reutilizan sin volver a disco. */
    @Volatile private var received: List<ReceivedTournamentHistoryEntry> = emptyList()

    init {
        // Reads the cache before subscribing, so the first state already holds received entries.
        // Later local emissions reuse the last cached list.
        refreshFromCache()
        scope.launch {
            localStore.records.collect(::recompose)
        }
    }

    fun entry(id: String): OnePadelResultEntry? = OnePadelResultLibrary.entry(id, state.value.entries)

    fun entryForOccurrence(occurrenceID: String): OnePadelResultEntry? =
        OnePadelResultLibrary.entryForOccurrence(occurrenceID, state.value.entries)

    /** Refresca los resultados del usuario; marca `isStale` si el historial quedó desactualizado. */
    suspend fun load() {
        refreshFromCache()
        val accountID = account.currentUserId ?: return
        val token = generation.incrementAndGet()
        mutableState.update { it.copy(isLoading = true) }
        val stale = try {
            // The check covers both the token and the signed-in user, so switching accounts during
            // a fetch makes syncReceived return null.
            syncReceived(accountID) { generation.get() == token && account.currentUserId == accountID }
        } finally {
            // Runs even on failure or cancellation, but only the newest load clears the loading
            // flag, so an older load cannot hide a newer one's spinner.
            if (generation.get() == token) mutableState.update { it.copy(isLoading = false) }
        }
        if (generation.get() != token) return
        // A null result, meaning the account changed, counts as not stale.
        mutableState.update { it.copy(isStale = stale ?: false) }
        refreshFromCache()
    }

    fun refreshFromCache() {
        // No signed-in user, or a failed store read, both leave the received list empty.
        received = account.currentUserId?.let { accountID ->
            runCatching { receivedStore.entries(accountID) }.getOrDefault(emptyList())
        }.orEmpty()
        recompose(localStore.records.value)
    }

    fun accountDidChange() {
        generation.incrementAndGet()
        mutableState.update { it.copy(isLoading = false, isStale = false) }
        refreshFromCache()
    }

    fun setPrivacy(isPrivate: Boolean, recordID: String) {
        // An unknown id or an unchanged privacy value does nothing.
        val record = localStore.records.value.firstOrNull { it.id == recordID } ?: return
        if (record.isPrivate == isPrivate) return
        localStore.upsert(record.settingPrivacy(isPrivate))
        recompose(localStore.records.value)
    }

    private fun recompose(local: List<TournamentRecord>) {
        val next = OnePadelResultLibrary.compose(local, received)
        mutableState.update { it.copy(entries = next) }
    }

    /**
     * Refresca lo recibido. `true` si el historial quedó desactualizado; `null` si
     * la cuenta cambió.
     */
    private suspend fun syncReceived(accountID: String, isCurrent: () -> Boolean): Boolean? {
        var storeFailed = false
        // A failed store read still lets the remote sync go on, but the result is reported stale.
        val cached = try {
            receivedStore.entries(accountID)
        } catch (error: ReceivedHistoryStoreException) {
            storeFailed = true
            OnePadelLog.warning("ResultHistory", "No se pudo leer lo recibido: ${error.reason}")
            emptyList()
        }
        val remote = try {
            source.fetchResults()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            OnePadelLog.warning("ResultHistory", "No se pudo bajar el historial: ${error::class.simpleName}")
            // A fetch failure leaves the cache untouched and reports stale, or null if the account
            // or generation moved on.
            return if (isCurrent()) true else null
        }
        // Checked again after each suspension, before any cache write.
        if (!isCurrent()) return null
        val claims = claimedEntries(cached)
        if (!isCurrent()) return null
        val reconciled = reconcile(remote.entries + claims, cached)
        try {
            receivedStore.replace(reconciled, accountID)
        } catch (error: ReceivedHistoryStoreException) {
            storeFailed = true
            OnePadelLog.warning("ResultHistory", "No se pudo guardar lo recibido: ${error.reason}")
        }
        // Stale when a store read or write failed, or when the remote reports unavailable
        // tournaments.
        return storeFailed || remote.unavailableTournamentIDs.isNotEmpty()
    }

    private suspend fun claimedEntries(
        cached: List<ReceivedTournamentHistoryEntry>,
    ): List<ReceivedTournamentHistoryEntry> = try {
        source.fetchGuestClaims()
    } catch (error: CancellationException) {
        throw error
    } catch (error: SocialSyncError.FeatureNotDeployed) {
        // Función no desplegada: nada que rescatar.
        emptyList()
    } catch (error: Exception) {
        // For other failures, cached entries that carry a guest claim are kept, so the replace
        // below does not drop them.
        cached.filter { it.guestClaim != null }
    }

    companion object {
        // Lo remoto manda, salvo que la caché tenga una revisión igual o más nueva
        // y lo remoto no sea un reclamo de invitado.
        fun reconcile(
            remote: List<ReceivedTournamentHistoryEntry>,
            cached: List<ReceivedTournamentHistoryEntry>,
        ): List<ReceivedTournamentHistoryEntry> {
            // Only ids present remotely survive, and cached entries missing from the remote list
            // are discarded. For example, remote A at revision 3 against cached A at 5 keeps the
            // cached A; cached A at 2 keeps the remote one; a remote guest claim always wins.
            val byID = ReceivedTournamentHistoryStore.deduplicated(remote).associateBy { it.record.id }
            // Copying into a LinkedHashMap keeps the remote order while cached winners replace
            // values in place.
            val merged = LinkedHashMap(byID)
            for (entry in cached) {
                val current = byID[entry.record.id]
                if (current == null || current.guestClaim != null) continue
                if (entry.record.sourceRevision < current.record.sourceRevision) continue
                merged[entry.record.id] = entry
            }
            return ReceivedTournamentHistoryStore.deduplicated(merged.values.toList())
        }
    }
}
