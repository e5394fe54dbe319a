package com.tellarex.core.series

import android.content.Context
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OnePadelRosterName
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.canonicalUuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    context: Context,
    val occurrenceId: String,
) {
    internal val client: SeriesSyncClient = SeriesSyncClient(context.applicationContext, AppPreferences(context.applicationContext))

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    /** Removes a roster entry, either as a manual entry or as a registration. */
    suspend fun removeManualEntry(entry: RemoteOccurrenceRosterEntry) {
        // Exactly one id is used: the manual uuid for manual entries, the canonical registration
        // uuid otherwise. If that id is null, nothing is sent.
        val manualUuid = entry.manualEntryUuid.takeIf { entry.isManual }
        val registrationUuid = canonicalUuid(entry.registrationId).takeUnless { entry.isManual }
        if (manualUuid == null && registrationUuid == null) return
        // Blocks a second removal of the same entry while one is in flight. Different entries can
        // still be removed at the same time.
        if (state.value.removingManualEntryIds.contains(entry.id)) return

        mutableState.update { it.copy(error = null, removingManualEntryIds = it.removingManualEntryIds + entry.id) }
        try {
            changeRoster(onError = { error -> mutableState.update { it.copy(error = error) } }) {
                client.removeManualEntry(
                    manualUuid = manualUuid,
                    registrationUuid = registrationUuid,
                )
            }
        } finally {
            // Runs on failure or cancellation too, so the entry never stays marked as being
            // removed.
            mutableState.update {
                it.copy(removingManualEntryIds = it.removingManualEntryIds - entry.id)
            }
        }
    }

    /** Resolve a reported likely duplicate as the same person. */
    suspend fun resolveAsSamePerson(conflict: RemoteOccurrenceNameConflict) {
        // Only a conflict that has a manual member and allows merging can be merged; otherwise
        // this does nothing.
        val manualUuid = conflict.manualMember?.manualEntryUuid ?: return
        if (!conflict.canMergeAsSamePerson) return
        resolve(conflict) { client.mergeManualEntry(manualUuid) }
    }

    /** Mark a reported likely duplicate as two different people. */
    suspend fun markHomonyms(conflict: RemoteOccurrenceNameConflict) {
        resolve(conflict) { client.markHomonyms(occurrenceId, conflict.nameKey) }
    }

    /** Checks a new name for a manual entry; returns null when the name is acceptable. */
    fun renameProblem(name: String, entryId: String): OccurrenceManualEntryRule? {
        val displayName = OnePadelRosterName.clean(name)
        if (displayName.isEmpty()) return OccurrenceManualEntryRule.NAME_REQUIRED
        // Counts code points, not UTF-16 units, so an emoji made of two surrogate chars counts as
        // one of the 60.
        if (displayName.codePointCount(0, displayName.length) > 60) {
            return OccurrenceManualEntryRule.NAME_TOO_LONG
        }

        val nameKey = OnePadelRosterName.key(displayName)
        val currentState = state.value
        // The entry being renamed is skipped, matching its uuid case-insensitively, so it never
        // conflicts with its own current name.
        val takenKeys = currentState.occurrenceRoster
            .filter { it.manualEntryUuid?.equals(entryId, ignoreCase = true) != true }
            .flatMap {
                // Both the display name and the base name of every other entry count as taken.
                listOf(
                    OnePadelRosterName.key(it.displayName),
                    OnePadelRosterName.key(it.baseName),
                )
            }
        // Names still waiting in unresolved duplicate reports also count as taken.
        val pendingKeys = currentState.nameConflicts
            .flatMap { it.members }
            .filter { it.manualEntryUuid?.equals(entryId, ignoreCase = true) != true }
            .map { OnePadelRosterName.key(it.displayName) }
        return if (nameKey in takenKeys || nameKey in pendingKeys) {
            OccurrenceManualEntryRule.NAME_TAKEN
        } else {
            null
        }
    }

    /**
     * The name problem to show before submitting the edit. An empty name is
     * not reported here; only an actual rename attempt reports it.
     */
    fun renamePreview(entryId: String, originalName: String, name: String): OccurrenceManualEntryRule? {
        // A name whose key equals the original key is treated as unchanged, so no problem is
        // shown.
        if (OnePadelRosterName.key(name) == OnePadelRosterName.key(originalName)) return null
        return renameProblem(name, entryId).takeUnless { it == OccurrenceManualEntryRule.NAME_REQUIRED }
    }

    fun canRename(entryId: String, originalName: String, name: String): Boolean {
        return OnePadelRosterName.key(name) != OnePadelRosterName.key(originalName) &&
            renameProblem(name, entryId) == null &&
            !state.value.isRenamingManualEntry
    }

    fun clearRenameError() {
        mutableState.update { it.copy(renameError = null) }
    }

    suspend fun renameManualEntry(entryId: String, name: String): Boolean {
        if (!isSignedIn()) {
            mutableState.update { it.copy(renameError = ConvocatoriaError.NotSignedIn) }
            return false
        }
        // Only one rename may run at a time; a second call fails without touching the error.
        if (state.value.isRenamingManualEntry) return false
        mutableState.update { it.copy(renameError = null) }
        renameProblem(name, entryId)?.let { problem ->
            mutableState.update { it.copy(renameError = ConvocatoriaError.of(problem)) }
            return false
        }

        mutableState.update { it.copy(isRenamingManualEntry = true) }
        return try {
            changeRoster(onError = { error -> mutableState.update { it.copy(renameError = error) } }) {
                client.renameManualEntry(entryId, OnePadelRosterName.clean(name))
            }
        } finally {
            // Runs even if the call throws, so renaming is never left blocked.
            mutableState.update { it.copy(isRenamingManualEntry = false) }
        }
    }
}
