package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaPerson

// Follow bell and invite button of the actions row, and the roster section with its manual-entry add row.
@Composable
private fun ActionFollowBell(
    facts: ConvocatoriaDetailFacts,
    isOrganizer: Boolean,
    content: ConvocatoriaTexts,
    onToggleFollow: () -> Unit,
) {
    if (facts.showsFollowBell) {
        ConvocatoriaFollowBell(
            isFollowed = facts.isFollowing,
            isOrganizer = isOrganizer,
            content = content,
            onToggleFollow = onToggleFollow,
        )
    }
}

@Composable
private fun ActionInviteButton(
    invite: ConvocatoriaInvite?,
    onShare: (() -> Unit)?,
    facts: ConvocatoriaDetailFacts,
    isOrganizer: Boolean,
    content: ConvocatoriaTexts,
) {
    // The button appears if either an invite link or a share action exists.
    if (invite != null || onShare != null) {
        // Without an invite the share button still shows, but with an empty message.
        val message = invite?.let {
            content.inviteMessage(
                name = facts.name.name,
                startsAt = facts.startsAt,
                link = it.linkText,
            )
        } ?: ""
        val fallbackLink = invite?.linkText
        // Organizers are never shown the locked state, even when the convocatoria is locked for
        // them.
        ConvocatoriaInviteButton(
            inviteMessage = message,
            webFallbackText = fallbackLink.orEmpty(),
            convocatoriaName = facts.name.name,
            isLocked = facts.isLockedForMe && !isOrganizer,
            content = content,
            onShare = onShare,
        )
    }
}

@Composable
private fun RosterSection(
    stateMachine: ConvocatoriaDetailViewModel,
    state: ConvocatoriaDetailStore.State,
    facts: ConvocatoriaDetailFacts,
    content: ConvocatoriaTexts,
) {
    val capacity = facts.capacity
    // A null capacity counts as not full, so adding is never blocked for an unlimited roster.
    val capacityFull = capacity?.isFull == true
    // remember keyed on the view model keeps the same function reference across recompositions, so
    // the roster is not handed a new lambda each time; a new view model yields fresh references.
    val onRemoveEntry = remember(stateMachine) { stateMachine::removeManualEntry }

    ConvocatoriaRosterSection(
        roster = state.occurrenceRoster,
        isLoading = state.isLoading,
        canToggle = facts.canEditRoster,
        capacityFull = capacityFull,
        removingManualEntryIds = state.removingManualEntryIds,
        content = content,
        onRemove = onRemoveEntry,
        myRegistrationId = state.myRegistration?.id,
    ) {
        if (facts.canAddToRoster) {
            // Position the next manual entry would take in the roster.
            val totalCount = state.occurrenceRoster.size + 1
            val onQueryChange = remember(stateMachine) { stateMachine::updateManualEntryQuery }
            val onPersonSelected = remember(stateMachine) { stateMachine::selectManualEntryPerson }
            val onSearch = remember(stateMachine) { stateMachine::searchManualEntryPeople }
            val onDismissError = remember(stateMachine) { stateMachine::clearManualEntryError }
            // Only the chosen person's id reaches the view model; a typed name with no selected
            // person sends a null id.
            val onAddEntry = remember(stateMachine) {
                { name: String, person: ConvocatoriaPerson?, onAdded: () -> Unit ->
                    stateMachine.addManualEntry(name, person?.id, onAdded)
                }
            }
            ConvocatoriaRosterAddRow(
                totalCount = totalCount,
                capacityFull = capacityFull,
                isSaving = state.isSavingManualEntry,
                saveError = state.manualEntryError,
                content = content,
                onQueryChange = onQueryChange,
                onPersonSelected = onPersonSelected,
                onSearch = onSearch,
                onDismissError = onDismissError,
                onAdd = onAddEntry,
            )
        }
    }
}
