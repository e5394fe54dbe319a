package com.tellarex.core.series

import com.tellarex.core.backend.OnePadelRosterName
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.PlayerInput

/**
 * Pure roster rules for convocatoria signup.
 */
object ConvocatoriaRoster {
    /**
     * Whether an organizer may remove [entry] from the published convocatoria.
     *
     * @param ownRegistrationId the organizer's own round-entry UUID (cannot remove self).
     */
    fun canRemove(
        entry: RemoteOccurrenceRosterEntry,
        canEdit: Boolean,
        ownRegistrationId: String?,
    ): Boolean {
        if (!canEdit) return false
        // Manual entries are removable only with a manualEntryUuid; their registration id is not
        // checked.
        if (entry.isManual) return entry.manualEntryUuid != null
        // A linked entry whose registration id is not a canonical UUID is never removable.
        val rid = entry.registrationId.canonicalUuid() ?: return false
        val own = ownRegistrationId.canonicalUuid()
        // Without a usable own id, every linked entry counts as removable.
        return own == null || rid != own
    }

    /**
     * Player inputs for the roster: manual entries by their cleaned name (skipped
     * when empty), linked entries only when they carry a person.
     */
    fun playerInputs(roster: List<RemoteOccurrenceRosterEntry>): List<PlayerInput> =
        roster.mapNotNull { entry ->
            when {
                entry.isManual -> {
                    val name = OnePadelRosterName.clean(entry.displayName)
                    if (name.isEmpty()) null else PlayerInput(name = name, personID = entry.person)
                }
                // Linked entries keep their display name uncleaned, and are kept even if it is
                // empty.
                entry.person != null -> PlayerInput(name = entry.displayName, personID = entry.person)
                else -> null
            }
        }

    /** Every roster name (display and base) normalized. */
    fun nameKeys(roster: List<RemoteOccurrenceRosterEntry>): Set<String> =
        roster.flatMap {
            // Both names are keyed so a match on either counts; duplicate keys collapse in the
            // set.
            listOf(OnePadelRosterName.key(it.displayName), OnePadelRosterName.key(it.baseName))
        }.toSet()
}
