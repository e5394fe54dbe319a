/*
 * Presents an OrganizerSession to live consumers through the LiveOrganizerSource interface. Each
 * property is computed on demand at the moment it is read. Tournament phases are mapped one-to-one
 * onto the live phase enum. The expected round end is converted from epoch milliseconds into an
 * Instant.
 */
package com.tellarex.core.sync

import com.tellarex.core.live.LiveOrganizerSource
import com.tellarex.core.live.OrganizerPhase
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.engine.KOCCourt
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import java.time.Instant

/**
 * Adapts the [OrganizerSession] to [LiveOrganizerSource].
 *
 * Every read is a forward to the session's current [OrganizerState], so no
 * parallel copy of the tournament state is kept.
 */
class OrganizerLiveSource(private val organizer: OrganizerSession) : LiveOrganizerSource {

    /**
     * Re-reads the state flow's value on every access, so two property reads in a row can see
     * different states if the session changes between them.
     */
    private val state: OrganizerState get() = organizer.state.value

    /**
     * The when has no else branch, so a new TournamentPhase value must be mapped here before this
     * compiles.
     */
    override val phase: OrganizerPhase
        get() = when (state.phase) {
            TournamentPhase.HOME -> OrganizerPhase.HOME
            TournamentPhase.PLAYER_LIST -> OrganizerPhase.PLAYER_LIST
            TournamentPhase.CONFIG -> OrganizerPhase.CONFIG
            TournamentPhase.ROUND_READY -> OrganizerPhase.ROUND_READY
            TournamentPhase.ROUND_ACTIVE -> OrganizerPhase.ROUND_ACTIVE
            TournamentPhase.ROUND_PAUSED -> OrganizerPhase.ROUND_PAUSED
            TournamentPhase.RESULT_INPUT -> OrganizerPhase.RESULT_INPUT
            TournamentPhase.FINISHED -> OrganizerPhase.FINISHED
            TournamentPhase.SESSION_ACTIVE -> OrganizerPhase.SESSION_ACTIVE
            TournamentPhase.SESSION_PAUSED -> OrganizerPhase.SESSION_PAUSED
        }

    override val activeTournamentId: String get() = state.activeTournamentID
    /**
     * Read from the session itself rather than from the state snapshot like the other properties.
     */
    override val tournamentName: String get() = organizer.tournamentName
    override val formatRawValue: String get() = state.selectedFormat.rawValue
    override val totalRounds: Int get() = state.totalRounds
    override val currentRoundIndex: Int get() = state.currentRoundIndex
    override val rounds: List<Round> get() = state.rounds
    /**
     * The nullable result comes straight from the state's own round lookup, with no range check
     * added here.
     */
    override fun round(at: Int): Round? = state.round(at)
    override val standings: List<Standing> get() = state.standings
    override val isKOCSession: Boolean get() = state.isKOCSession
    override val kocCourts: List<KOCCourt> get() = state.kocCourts
    override val timeRemaining: Int get() = state.timeRemaining
    /**
     * A null epoch stays null; otherwise milliseconds become an Instant, so 1500 maps to 1.5
     * seconds after the epoch.
     */
    override val roundExpectedEnd: Instant?
        get() = state.roundExpectedEndEpochMillis?.let { Instant.ofEpochMilli(it) }
}
