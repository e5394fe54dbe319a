package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.tellarex.app.rememberAppContainer
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.RemoteNameConflictMember

private fun toggleFollowAction(model: ConvocatoriaDetailViewModel, state: State<ConvocatoriaDetailFacts>) =
    model.toggleFollow(detailFacts(state).isFollowing)

private fun invokeRouteOccurrence(block: (String, Boolean) -> Unit, route: ConvocatoriaRoute) =
    block(route.occurrenceId, false)

// Publishes a run when the venue has a coordinate, otherwise opens the given sheet.
private fun venueAction(
    model: ConvocatoriaDetailViewModel,
    sheet: DetailSheet,
    state: State<ConvocatoriaDetailFacts>,
    sheetState: MutableState<DetailSheet>
) =
    if (detailFacts(state).site.venue?.coordinate != null) {
        // The completion callback is empty, so nothing happens here when publishing finishes.
        model.publishRun { }
    } else {
        setDetailSheet(sheetState, sheet)
    }

private fun openSheet(sheet: DetailSheet, state: MutableState<DetailSheet>) = setDetailSheet(state, sheet)

private fun setPriorityAction(
    model: ConvocatoriaDetailViewModel,
    state: State<Int?>,
    confirmState: MutableState<Boolean>,
    priority: Boolean,
    done: (Boolean) -> Unit
) = model.setPriority(priority) { success ->
    done(success)
    // The confirmation opens only after a successful update, and only if the priority in state is
    // still null when the callback runs.
    if (success == true && priorityValue(state) == null) {
        setPriorityConfirm(confirmState, true)
    }
}

private fun dismissSheet(sheet: DetailSheet, state: MutableState<DetailSheet>) = setDetailSheet(state, sheet)

/**
 * Both preview and validity checks pass the member's display name, not an id.
 */
private fun renamePreviewAction(
    model: ConvocatoriaDetailViewModel,
    id: String,
    member: RemoteNameConflictMember,
    newName: String
): OccurrenceManualEntryRule = model.renamePreview(id, member.displayName, newName)

private fun canRenameAction(
    model: ConvocatoriaDetailViewModel,
    id: String,
    member: RemoteNameConflictMember,
    newName: String
) = model.canRename(id, member.displayName, newName)

/**
 * The pending name is cleared only in the rename callback, not when the call starts.
 */
private fun renameAction(model: ConvocatoriaDetailViewModel, id: String, state: MutableState<String>, name: String) =
    model.rename(id, name) { setRenameName(state, null) }

// True only when a wear sender exists and reports a reachable watch.
@Composable
private fun rememberWatchCanFollow(): Boolean {
    val container = rememberAppContainer()
    val follow = container.wearLiveFollow ?: return false
    // Starts false, so the result stays false until the reachability check finishes; keyed on
    // follow, so a different sender reruns it.
    val reachable = produceState(false, follow) {
        value = follow.hasReachableWatch()
    }
    return watchCanFollowValue(reachable)
}
