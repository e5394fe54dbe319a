package com.tellarex.core.series

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.OccurrenceDetail
import com.tellarex.core.backend.OccurrenceTournamentResult
import com.tellarex.core.backend.RemoteOccurrenceInvite
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.backend.RemoteOccurrenceRegistration
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.RemoteSeriesFollow
import com.tellarex.core.backend.RemoteSeriesFollowAccess
import com.tellarex.core.backend.RemoteSeriesPriorityPerson
import com.tellarex.core.backend.RemoteTournamentOccurrence
import com.tellarex.core.backend.SeriesDeletionSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore internal constructor(
    private val route: ConvocatoriaRoute,
    internal val client: SeriesSyncClient,
    private val people: ConvocatoriaPeople,
    private val connectivity: ConnectivityProvider,
    private val onChanged: () -> Unit,
) {
    /**
     * One immutable snapshot of the screen; each update copies it. Null occurrenceFaces means the
     * faces couldn't be fetched, which differs from an empty list.
     */
    data class State(
        val isLoading: Boolean = false,
        val error: ConvocatoriaError? = null,
        val viewedOccurrence: OccurrenceDetail? = null,
        val myRegistration: RemoteOccurrenceRegistration? = null,
        val myFollows: List<RemoteSeriesFollow> = emptyList(),
        val occurrenceRoster: List<RemoteOccurrenceRosterEntry> = emptyList(),
        val myTournamentForOccurrence: OccurrenceTournamentResult? = null,
        val occurrenceFaces: List<ConvocatoriaFace>? = null,
        val occurrenceOrganizer: ConvocatoriaFace? = null,
        val seriesLeaderboard: OnePadelSeriesLeaderboard = OnePadelSeriesLeaderboard.EMPTY,
        val nameConflicts: List<RemoteOccurrenceNameConflict> = emptyList(),
        val resolvingConflictIds: Set<String> = emptySet(),
        val isSavingSite: Boolean = false,
        val siteError: ConvocatoriaError? = null,
        val isSavingManualEntry: Boolean = false,
        val manualEntryError: ConvocatoriaError? = null,
        val removingManualEntryIds: Set<String> = emptySet(),
        val isRenamingManualEntry: Boolean = false,
        val renameError: ConvocatoriaError? = null,
        val seriesUpcoming: List<RemoteTournamentOccurrence>? = null,
        val demotionPreview: ConvocatoriaDemotionPreview? = null,
        val deletionSummary: SeriesDeletionSummary? = null,
        val seriesNotice: ConvocatoriaSeriesNotice? = null,
        val occurrenceInvites: List<RemoteOccurrenceInvite> = emptyList(),
        val followAccess: RemoteSeriesFollowAccess? = null,
    )

    private val mutableState = MutableStateFlow(State())

    /**
     * When true, save skips onChanged even after a completed write.
     */
    private var batchingChanges = false

    /** Faces of the viewed occurrence, or null when they can't be fetched. */
    private suspend fun loadFaces(shareToken: String): List<ConvocatoriaFace>? =
        try { client.fetchOccurrenceFaces(occurrenceId, shareToken) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            ?.map { ConvocatoriaFace.of(it) }

    /** Organizer of the viewed occurrence, or null when none can be fetched. */
    private suspend fun loadOrganizer(): ConvocatoriaFace? =
        try { client.fetchOccurrenceOrganizers(listOf(occurrenceId), route.shareToken) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            ?.firstOrNull()?.let { ConvocatoriaFace.organizer(it) }

    /** Runs work under the signed-in check and reports whether it completed. A completed
     *  write signals a change unless changes are being batched. */
    private suspend fun save(work: suspend () -> Unit): Boolean {
        if (!isSignedIn()) {
            setError(ConvocatoriaError.NotSignedIn)
            return false
        }
        var saved = false
        // This calls the class's own run, not Kotlin's scope function, so the connectivity guard
        // and failure reporting wrap the work.
        run {
            work()
            // Set only after work returns, so a failed or skipped run leaves saved false and
            // signals no change.
            saved = true
            }
        // While batchingChanges is true, successful saves stay quiet and no change is signalled.
        if (saved && !batchingChanges) onChanged()
        return saved
    }

    /** Runs a backend operation with the connectivity guard and failure reporting. */
    private suspend fun run(work: suspend () -> Unit) {
        // isLoading lives in the shared state, so every guarded call toggles the same flag.
        runReporting(
            connectivity = connectivity,
            setLoading = { loading -> mutableState.update { it.copy(isLoading = loading) } },
            onFailure = ::setError,
            work = work,
        )
    }

    /**
     * Replaces any earlier error, so only the latest failure is kept.
     */
    internal fun setError(error: ConvocatoriaError) {
        mutableState.update { it.copy(error = error) }
    }

    /**
     * A priority-people lookup ends as either the loaded list or the error that stopped it.
     */
    sealed interface PriorityPeople {
        data class Loaded(val people: List<RemoteSeriesPriorityPerson>) : PriorityPeople
        data class Failed(val error: ConvocatoriaError) : PriorityPeople
    }

    companion object {
        /** Remembers the accounts behind a roster's entries; manual entries and entries
         *  without a person are skipped. */
        fun rememberAccounts(
            roster: List<RemoteOccurrenceRosterEntry>,
            people: ConvocatoriaPeople,
        ) {
            roster.forEach { entry ->
                if (entry.isManual) return@forEach
                val person = entry.person ?: return@forEach
                people.rememberAccount(person, entry.baseName)
            }
        }
    }
}
