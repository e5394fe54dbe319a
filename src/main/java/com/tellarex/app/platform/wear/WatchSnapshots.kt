/*
 * Maps the organizer state to a watch phase and builds the snapshot sent to the watch for that
 * phase. Active and paused rounds or sessions fold into shared watch phases. A ready round shown
 * on the Ready master page becomes SUMMARY. Snapshots leave revision at 0 for WatchRevisions.stamp
 * to fill. contentKey gives the form compared there to decide whether content changed.
 */
package com.tellarex.app.platform.wear

import com.tellarex.core.organizer.MasterPage
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.watchlink.WatchPhase
import com.tellarex.watchlink.WatchRoundSchedule
import com.tellarex.watchlink.WatchSnapshot

internal object WatchSnapshots {
    fun phase(state: OrganizerState): WatchPhase = when (state.phase) {
        TournamentPhase.ROUND_ACTIVE, TournamentPhase.SESSION_ACTIVE -> WatchPhase.ROUND_ACTIVE
        TournamentPhase.ROUND_PAUSED, TournamentPhase.SESSION_PAUSED -> WatchPhase.ROUND_PAUSED
        // SUMMARY is the only phase whose snapshot carries the full round schedule.
        TournamentPhase.ROUND_READY ->
            if (state.currentMasterPage == MasterPage.Ready) WatchPhase.SUMMARY
            else WatchPhase.ROUND_READY
        TournamentPhase.RESULT_INPUT -> WatchPhase.RESULT_INPUT
        TournamentPhase.FINISHED -> WatchPhase.FINISHED
        TournamentPhase.HOME, TournamentPhase.PLAYER_LIST, TournamentPhase.CONFIG -> WatchPhase.IDLE
    }

    fun snapshot(
        state: OrganizerState,
        title: String,
        language: String?,
        nowEpochMillis: Long,
    ): WatchSnapshot {
        val phase = phase(state)
        // Idle states return early with zero round counts and no matches, standings or title.
        if (phase == WatchPhase.IDLE) {
            return WatchSnapshot(
                tournamentID = "00000000-0000-0000-0000-000000000000",
                revision = 0,
                roundIndex = 0,
                roundCount = 0,
                phase = phase,
                language = language,
            )
        }

        // Only an active round gets an end time. The stored expected end is preferred, otherwise
        // it is computed from the countdown, so now 1,000,000 ms with 90 s left gives 1,090,000.
        val expectedEnd = when (phase) {
            WatchPhase.ROUND_ACTIVE ->
                state.roundExpectedEndEpochMillis
                    ?: (nowEpochMillis + state.timeRemaining * 1_000L)
            else -> null
        }
        // Matches come from the current round, empty when there is none, and standings are mapped
        // in their existing order.
        return WatchSnapshot(
            tournamentID = state.activeTournamentID,
            revision = 0,
            roundIndex = state.currentRoundIndex,
            roundCount = state.totalRounds,
            phase = phase,
            endsAtEpochMillis = expectedEnd,
            remainingSeconds = state.timeRemaining,
            matches = state.currentRound?.matches?.map { it.watchMatch() }.orEmpty(),
            standings = state.standings.map { it.watchStanding() },
            schedule = when (phase) {
                // Rounds are numbered from 1 in list order.
                WatchPhase.SUMMARY -> state.rounds.mapIndexed { index, round ->
                    WatchRoundSchedule(index + 1, round.matches.map { match -> match.watchMatch() })
                }

                else -> emptyList()
            },
            title = title,
            language = language,
        )
    }

    // Snapshot stripped of the revision and, while a round runs, of the ticking countdown.
    fun contentKey(snapshot: WatchSnapshot): WatchSnapshot = snapshot.copy(
        revision = 0,
        remainingSeconds = if (snapshot.phase == WatchPhase.ROUND_ACTIVE) 0 else snapshot.remainingSeconds,
    )
}
