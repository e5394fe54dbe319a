/*
 * Keeps the open-reta control's state in one MutableStateFlow and changes it only through intent
 * methods that the screen calls. The synchronous intents either apply a change at once or raise a
 * flag (needsVenue, choosingScope, choosingStopScope), and the screen answers that flag with
 * chooseThisDate, setSeries, dismissScopeQuestion or clearNeedsVenue. The suspending methods call
 * OpenRetasClient, set isSaving around writes and turn failures into a ConvocatoriaError, except
 * that a missing location raises needsVenue. isSeriesOpen stays false until loadSeriesState
 * succeeds, so before that the intents treat a series date like a single date.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.OpenRetasClient
import com.tellarex.core.backend.OpenRetasNeedsLocation
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.backend.urlOrNull
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// State + actions for the open-reta control. The screen only calls intents and renders
// state; the "place first" gate and the needs-location server check live here.
class OpenRetaPublishModel(
    val occurrenceId: String,
    isOpen: Boolean,
    entryMode: OpenRetaEntryMode,
    courtCost: String?,
    val seriesId: String?,
    private val client: OpenRetasClient,
    private val connectivity: ConnectivityProvider? = null,
) {
    /**
     * One join request as shown on screen; id is the canonical registration UUID that respond
     * sends back, and rows without one are never built.
     */
    data class Request(
        val id: String,
        val personId: String?,
        val name: String,
        val photoUrl: String?,
        val avatarKey: String?,
        val hidesFromStrangers: Boolean,
    )

    /**
     * Immutable snapshot of the whole control; every change goes through copy inside update, so
     * the screen always sees a consistent set of flags.
     */
    data class State(
        val isOpen: Boolean,
        val entryMode: OpenRetaEntryMode,
        val courtCost: String,
        val requests: List<Request> = emptyList(),
        val isSaving: Boolean = false,
        val error: ConvocatoriaError? = null,
        val needsVenue: Boolean = false,
        val isSeriesOpen: Boolean = false,
        val choosingScope: Boolean = false,
        val choosingStopScope: Boolean = false,
        val priorityEnabled: Boolean = false,
    )

    /**
     * A null courtCost becomes an empty string, so the state never holds null text.
     */
    private val mutableState = MutableStateFlow(
        State(isOpen = isOpen, entryMode = entryMode, courtCost = courtCost.orEmpty())
    )
    /**
     * Read-only view for the screen; only this class writes to mutableState.
     */
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Read from the current state each time, so it reflects the latest intent or save.
     */
    val isOpen: Boolean get() = state.value.isOpen

    val isSeriesOpen: Boolean get() = state.value.isSeriesOpen

    // Opening needs a located venue: without one, needsVenue is raised and nothing opens.
    fun wantsToAnnounce(venueIsLocated: Boolean): Boolean {
        if (!venueIsLocated) {
            mutableState.update { it.copy(needsVenue = true) }
            return false
        }
        // Series-bound and not yet open for the series: ask for the scope first.
        if (seriesId != null && !isSeriesOpen) {
            // Nothing is opened yet; the scope answer decides between chooseThisDate and
            // setSeries.
            mutableState.update { it.copy(choosingScope = true) }
            return false
        }
        mutableState.update { it.copy(isOpen = true) }
        return true
    }

    // An open series asks which scope to stop; otherwise this date closes right away.
    fun wantsToStop(): Boolean {
        // With isSeriesOpen false, for example before loadSeriesState has succeeded, the date is
        // closed directly.
        if (isSeriesOpen) {
            mutableState.update { it.copy(choosingStopScope = true) }
            return false
        }
        mutableState.update { it.copy(isOpen = false) }
        return true
    }

    // Applies the choice to this date only and closes both scope questions.
    fun chooseThisDate(open: Boolean) {
        mutableState.update {
            it.copy(isOpen = open, choosingScope = false, choosingStopScope = false)
        }
    }

    // Closes both scope questions without changing anything else.
    fun dismissScopeQuestion() {
        mutableState.update { it.copy(choosingScope = false, choosingStopScope = false) }
    }

    fun setEntryMode(mode: OpenRetaEntryMode) {
        mutableState.update { it.copy(entryMode = mode) }
    }

    fun setCourtCost(text: String) {
        mutableState.update { it.copy(courtCost = text) }
    }

    fun clearNeedsVenue() {
        mutableState.update { it.copy(needsVenue = false) }
    }

    // Reads whether the series is open to the public; a failed read leaves the state as it is.
    suspend fun loadSeriesState() {
        val sid = seriesId ?: return
        val remote = try {
            client.seriesOpenState(sid)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return
        mutableState.update { it.copy(isSeriesOpen = remote.openToPublic) }
    }

    // Applies the chosen scope to the whole series. A missing location raises needsVenue
    // instead of an error.
    suspend fun setSeries(open: Boolean) {
        val sid = seriesId ?: return
        // The scope questions close before the call, so a failure shows an error, not the dialog
        // again.
        mutableState.update {
            it.copy(isSaving = true, choosingScope = false, choosingStopScope = false)
        }
        try {
            client.setSeriesOpen(
                seriesId = sid,
                open = open,
                entryMode = state.value.entryMode.rawValue,
                courtCost = clippedCost(),
            )
            // On success the date and the series flags both take the chosen value.
            mutableState.update { it.copy(isOpen = open, error = null, isSeriesOpen = open) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (OpenRetasNeedsLocation.matches(e)) {
                mutableState.update { it.copy(error = null, needsVenue = true) }
            } else {
                mutableState.update { it.copy(error = failure(e)) }
            }
        } finally {
            // Runs on success, failure and cancellation, so the saving indicator never stays on.
            mutableState.update { it.copy(isSaving = false) }
        }
    }

    suspend fun save() {
        mutableState.update { it.copy(isSaving = true) }
        // The snapshot is taken after isSaving is set, so the branch and the values sent match one
        // moment of the state.
        val snapshot = state.value
        try {
            // The series path is used only to keep an open series open; closing, or any date
            // without a series, goes to setOpen. Example: isOpen false with isSeriesOpen true
            // calls setOpen(open = false) for this occurrence only.
            if (snapshot.isOpen && snapshot.isSeriesOpen && seriesId != null) {
                client.setSeriesOpen(
                    seriesId = seriesId,
                    open = true,
                    entryMode = snapshot.entryMode.rawValue,
                    courtCost = clippedCost(),
                )
            } else {
                client.setOpen(
                    occurrenceId = occurrenceId,
                    open = snapshot.isOpen,
                    entryMode = snapshot.entryMode.rawValue,
                    courtCost = clippedCost(),
                )
            }
            mutableState.update { it.copy(error = null) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (OpenRetasNeedsLocation.matches(e)) {
                // The server refused to open without a location, so the local open flag is turned
                // back off.
                mutableState.update { it.copy(isOpen = false, error = null, needsVenue = true) }
            } else {
                mutableState.update { it.copy(error = failure(e)) }
            }
        } finally {
            mutableState.update { it.copy(isSaving = false) }
        }
    }

    fun setPriorityEnabled(value: Boolean) {
        mutableState.update { it.copy(priorityEnabled = value) }
    }

    // Join requests are listed only while open or with priority enabled; otherwise the list
    // is emptied.
    suspend fun loadRequests() {
        // When the control is closed and priority is off, stale requests are dropped without
        // calling the client.
        if (!isOpen && !state.value.priorityEnabled) {
            mutableState.update { it.copy(requests = emptyList()) }
            return
        }
        try {
            val remote = client.listRequests(occurrenceId)
            // Rows whose registrationId does not canonicalize are skipped; a null
            // hideFromStrangers counts as false.
            val mapped = remote.mapNotNull { row ->
                Request(
                    id = row.registrationId.canonicalUuid() ?: return@mapNotNull null,
                    personId = row.personId.canonicalUuid(),
                    name = row.displayName,
                    photoUrl = row.photoUrl.urlOrNull(),
                    avatarKey = row.avatarKey,
                    hidesFromStrangers = row.hideFromStrangers ?: false,
                )
            }
            mutableState.update { it.copy(requests = mapped) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            mutableState.update { it.copy(error = failure(e)) }
        }
    }

    suspend fun respond(request: Request, accept: Boolean) {
        try {
            client.respond(registrationId = request.id, accept = accept)
            // The answered request is removed locally by id instead of reloading the list; it
            // stays listed if the call fails.
            mutableState.update { current ->
                current.copy(requests = current.requests.filter { it.id != request.id })
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            mutableState.update { it.copy(error = failure(e)) }
        }
    }

    /**
     * Cost text is cut to MAX_COST_LENGTH characters before sending: 100 characters become the
     * first 80, and shorter text is sent unchanged.
     */
    private fun clippedCost(): String = state.value.courtCost.take(MAX_COST_LENGTH)

    /**
     * The user-facing message also depends on the connectivity provider's offline check, which
     * lets the message reflect an offline device.
     */
    private fun failure(error: Throwable): ConvocatoriaError =
        ConvocatoriaError.Backend(
            OnePadelUserFacingError.message(error, connectivity.isOffline())
        )

    companion object {
        // Upper bound, in characters, on the court cost text sent to the client.
        const val MAX_COST_LENGTH = 80
    }
}
