package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceDetail
import com.tellarex.core.backend.OccurrenceTournamentResult
import com.tellarex.core.backend.RemoteOccurrenceInvite
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.backend.RemoteOccurrenceRegistration
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.RemoteSeriesFollow
import com.tellarex.core.backend.RemoteSeriesFollowAccess
import com.tellarex.core.backend.RemoteTournamentOccurrence
import com.tellarex.core.backend.SeriesDeletionSummary

/**
 * Holds the State of the occurrence detail view. A fresh State starts with isLoading true, so it
 * shows as loading before any data arrives. occurrenceFaces and seriesUpcoming default to empty
 * lists but accept null, so null and empty are distinct values. myInviterNames and rosterNameKeys
 * are getters, recomputed on every read and left out of equals and copy. Invites count only when
 * PENDING and addressed to the player; null inviters are dropped and repeats removed. isFollowing
 * matches series ids ignoring case.
 */
class ConvocatoriaDetailStore {

    /**
     * Estado de la vista que muestra la occurrence de la serie.
     */
    data class State(
        val isLoading: Boolean = true,
        val error: ConvocatoriaError? = null,
        val viewedOccurrence: OccurrenceDetail? = null,
        val myRegistration: RemoteOccurrenceRegistration? = null,
        val myFollows: List<RemoteSeriesFollow> = emptyList(),
        val occurrenceRoster: List<RemoteOccurrenceRosterEntry> = emptyList(),
        val myTournamentForOccurrence: OccurrenceTournamentResult? = null,
        val occurrenceFaces: List<ConvocatoriaFace>? = emptyList(),
        val occurrenceOrganizer: ConvocatoriaFace? = null,
        val seriesLeaderboard: OnePadelSeriesLeaderboard = OnePadelSeriesLeaderboard(),
        val nameConflicts: List<RemoteOccurrenceNameConflict> = emptyList(),
        val resolvingConflictIds: Set<String> = emptySet(),
        val isSavingSite: Boolean = false,
        val siteError: ConvocatoriaError? = null,
        val isSavingManualEntry: Boolean = false,
        val manualEntryError: ConvocatoriaError? = null,
        val removingManualEntryIds: Set<String> = emptySet(),
        val isRenamingManualEntry: Boolean = false,
        val renameError: ConvocatoriaError? = null,
        val seriesUpcoming: List<RemoteTournamentOccurrence>? = emptyList(),
        val demotionPreview: ConvocatoriaDemotionPreview? = null,
        val deletionSummary: SeriesDeletionSummary? = null,
        val seriesNotice: ConvocatoriaSeriesNotice? = null,
        val occurrenceInvites: List<RemoteOccurrenceInvite> = emptyList(),
        val followAccess: RemoteSeriesFollowAccess? = null
    ) {
        /** Nombres distintos de quienes invitaron al jugador, con invitación PENDING. */
        val myInviterNames: List<String>
            get() = occurrenceInvites
                .filter { it.forMe && it.inviteStatus == RemoteOccurrenceInvite.Status.PENDING }
                .mapNotNull { it.inviter }
                .distinct()

        /** Claves de nombre del roster de la occurrence. */
        val rosterNameKeys: Set<String>
            get() = ConvocatoriaRoster.nameKeys(occurrenceRoster)

        /** Si el jugador sigue la serie, según sus follows cargados. */
        fun isFollowing(seriesId: String): Boolean =
            myFollows.any { it.seriesId.equals(seriesId, ignoreCase = true) }
    }

}
