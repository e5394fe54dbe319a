package com.tellarex.core.series

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.organizer.OrganizerSession
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    val client: SeriesSyncClient,
    val clock: Clock,
    private val connectivity: ConnectivityProvider,
    private val onChanged: () -> Unit,
    private val mutableState: MutableStateFlow<State>,
    private val state: StateFlow<State>,
) {
    private var batchingChanges: Boolean = false

    private suspend fun resolve(
        conflict: RemoteOccurrenceNameConflict,
        work: suspend () -> Unit,
    ) {
        if (!isSignedIn) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }
        // A second request for a conflict already being resolved is ignored, not queued.
        if (state.value.resolvingConflictIds.contains(conflict.id)) return
        mutableState.update { it.copy(resolvingConflictIds = it.resolvingConflictIds + conflict.id) }
        try {
            changeRoster(::setError, work)
        } finally {
            mutableState.update { it.copy(resolvingConflictIds = it.resolvingConflictIds - conflict.id) }
        }
    }

    // Runs a roster change, reports failures through onError and refreshes the organizer view either way.
    private suspend fun changeRoster(
        onError: (ConvocatoriaError) -> Unit,
        work: suspend () -> Unit,
    ): Boolean {
        val changed = try {
            work()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(convocatoriaError(e, connectivity))
            false
        }
        refreshOrganizerView()
        if (changed) onChanged()
        return changed
    }

    fun startTournamentFromRoster(organizer: OrganizerSession): Boolean {
        val facts = facts()
        if (!facts.startAvailability.canStart) return false
        val players = ConvocatoriaRoster.playerInputs(state.value.occurrenceRoster)
        // Refuses to start a tournament with no players.
        if (players.isEmpty()) return false
        organizer.startFromOccurrence(
            occurrenceId,
            players,
            facts.name.alias ?: facts.name.name,
            facts.name.name,
        )
        return true
    }

    fun dateDraft(now: Instant = clock.instant()): ConvocatoriaDateDraft? {
        val detail = this.detail ?: return null
        val facts = facts(now)
        val occurrenceRoster = state.value.occurrenceRoster
        // With no start time, the draft defaults to one day after now.
        val startsAt = facts.startsAt ?: now.plus(Duration.ofDays(1))
        val alias = facts.name.alias ?: ""
        // Prefers the loaded roster's size and falls back to the capacity's taken count only when
        // the roster is empty.
        val taken = if (occurrenceRoster.isNotEmpty()) {
            occurrenceRoster.size
        } else {
            facts.capacity?.taken ?: 0
        }
        val manualCount = occurrenceRoster.count { it.isManual }
        return ConvocatoriaDateDraft(
            facts.recurrence,
            detail.series.title,
            alias,
            alias,
            startsAt,
            startsAt,
            detail.occurrence.capacity,
            detail.occurrence.capacity,
            taken,
            manualCount,
            facts.site,
            ConvocatoriaSiteDraft.of(facts.site),
            namingZone(detail, clock.zone),
        )
    }

    suspend fun previewDemotions(capacity: Int, taken: Int): ConvocatoriaDemotionPreview? {
        // When the new capacity still fits everyone taken, nobody is demoted and no remote preview
        // is requested.
        val preview = if (capacity >= taken) {
            ConvocatoriaDemotionPreview(capacity, emptyList())
        } else {
            val demotions = try {
                client.previewOccurrenceCapacity(occurrenceId, capacity)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed preview becomes null, which also replaces any earlier stored preview.
                null
            }
            demotions?.let { list ->
                val names = list
                    .sortedBy { it.position }
                    .mapNotNull { demotion -> demotion.displayName?.trim()?.takeIf { it.isNotEmpty() } }
                ConvocatoriaDemotionPreview(capacity, names, list.size)
            }
        }
        mutableState.update { it.copy(demotionPreview = preview) }
        return preview
    }

    fun clearDemotionPreview() {
        mutableState.update { it.copy(demotionPreview = null) }
    }

    suspend fun saveDate(draft: ConvocatoriaDateDraft): Boolean {
        val seriesId = seriesId ?: return false
        if (!draft.canSave) return false
        val site = draft.site.validated() ?: return false
        batchingChanges = true
        val saved = try {
            saveDateSteps(seriesId, draft, site)
        } finally {
            // Reset in finally so a throwing step cannot leave batching switched on.
            batchingChanges = false
        }
        // Only a successful save clears the preview, notifies and reloads.
        if (saved) {
            mutableState.update { it.copy(demotionPreview = null) }
            onChanged()
            load()
        }
        return saved
    }
}
