package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.SocialSyncError
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the detail state for one route; each load writes only its own fields of the shared state.
 */
internal class ConvocatoriaDetailStore(
    val route: ConvocatoriaRoute,
    private val client: SeriesSyncClient,
    private val people: ConvocatoriaPeople,
    private val results: SeriesResultsInterpreter?,
    private val locale: () -> Locale,
) {
    private val mutableState = MutableStateFlow(State())

    companion object {
        /** Remembers the account of every linked (non-manual) roster entry. */
        fun rememberAccounts(roster: List<RemoteOccurrenceRosterEntry>, people: ConvocatoriaPeople) {
            for (entry in roster) {
                if (!entry.isManual) {
                    // A linked entry without a person is skipped, so only entries with both flags
                    // right are remembered.
                    val person = entry.person ?: continue
                    people.rememberAccount(person, entry.baseName)
                }
            }
        }
    }

    /**
     * Loads the occurrence, then its players and face, and for a signed-in viewer
     * their own registration. A missing occurrence clears the dependent state and
     * fails with [ConvocatoriaError.OccurrenceNotFound].
     */
    suspend fun viewOccurrence() {
        run {
            val detail = client.fetchOccurrence(occurrenceId, route.shareToken)
            // The occurrence is stored even when null, so the state shows the not-found result
            // before the throw.
            mutableState.update { it.copy(occurrence = detail) }
            if (detail == null) {
                mutableState.update { it.copy(myRegistration = null, players = null, face = null) }
                throw ConvocatoriaException(ConvocatoriaError.OccurrenceNotFound)
            }
            // Players and face load concurrently; if either fails, the other is cancelled and the
            // failure propagates.
            val (players, face) = coroutineScope {
                val players = async { client.fetchOccurrencePlayers(occurrenceId) }
                val face = async { client.fetchConvocatoriaFace(occurrenceId) }
                players.await() to face.await()
            }
            mutableState.update { it.copy(players = players, face = face) }
            // A signed-out viewer keeps whatever registration was already in state.
            if (!isSignedIn()) return@run
            val registration = client.fetchMyRegistration(occurrenceId)
            mutableState.update { it.copy(myRegistration = registration) }
        }
    }

    suspend fun loadSeriesLeaderboard() {
        val interpreter = results

        // Without an interpreter, or when the series-results fetch fails, the
        // leaderboard is left empty.
        val seriesResults = if (interpreter == null) {
            null
        } else {
            try {
                client.fetchSeriesResults(occurrenceId, route.shareToken)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                null
            }
        }

        // A failed fetch and a missing interpreter both end as EMPTY, so the stale leaderboard is
        // always replaced.
        val leaderboard = if (interpreter != null && seriesResults != null) {
            val records = seriesResults.mapNotNull { participantResult ->
                try {
                    interpreter.record(participantResult)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: Exception) {
                    // One undecodable row is skipped rather than sinking the whole leaderboard.
                    null
                }
            }
            // The locale is read at build time, so a changed locale applies on the next load.
            OnePadelSeriesLeaderboard.build(records, interpreter::displayName, locale())
        } else {
            OnePadelSeriesLeaderboard.EMPTY
        }
        mutableState.update { it.copy(seriesLeaderboard = leaderboard) }
    }

    suspend fun loadMyTournament() {
        // Signed-out viewers get an error instead of a request; the previous result stays in
        // state.
        if (!isSignedIn()) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }
        run {
            val result = client.fetchMyTournament(occurrenceId)
            mutableState.update { it.copy(myTournamentResult = result) }
        }
    }

    /**
     * Fetches the occurrence roster into state and remembers the account of each
     * linked player.
     */
    suspend fun loadOccurrenceRoster() {
        if (!isSignedIn()) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }
        run {
            val roster = client.fetchOccurrenceRoster(occurrenceId)
            mutableState.update { it.copy(occurrenceRoster = roster) }
            // Accounts are remembered only after the roster is in state, and not at all when the
            // fetch throws.
            rememberAccounts(roster, people)
        }
    }

    /**
     * Loads the same-name conflicts for this occurrence into state. Swallows
     * failures — a feature not deployed on the backend leaves no conflicts, and a
     * signed-out viewer or any other error leaves the state untouched.
     */
    suspend fun loadNameConflicts() {
        if (!isSignedIn()) return
        try {
            val conflicts = client.fetchOccurrenceNameConflicts(occurrenceId)
            mutableState.update { it.copy(nameConflicts = conflicts) }
        } catch (deployed: SocialSyncError.FeatureNotDeployed) {
            // The feature is not deployed on the backend — treat as no conflicts.
            mutableState.update { it.copy(nameConflicts = emptyList()) }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // Deliberately swallow any other failure (see above).
        }
    }
}
