/*
 * Converts organizer state into a storable session snapshot and rebuilds organizer state from one
 * on resume. `from` packs standings, rounds, configuration and any King-of-the-Court courts and
 * queue into a `TournamentRecord` plus session wrapper, and encodes the phase as a string through
 * `phaseName`. `restore` reverses this: it clamps the round index and maps each phase string back
 * to a phase and master page. An active round or session comes back paused, with its time cut by
 * however long the app was closed. The phase strings written by `phaseName` and read by `restore`
 * must stay in step.
 */
package com.tellarex.core.organizer

import com.tellarex.core.model.ActiveKOCSession
import com.tellarex.core.model.ActiveTournamentSession
import com.tellarex.core.model.TournamentConfigurationSnapshot
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.model.TournamentTitle

/** Maps [OrganizerState] ⇄ [ActiveTournamentSession] for run-state persistence and resume. */
object ActiveSessionSnapshot {
    fun from(s: OrganizerState, title: String): ActiveTournamentSession {
        // Round duration comes from the first round, or from the live timer when no round exists
        // yet.
        val configuration = TournamentConfigurationSnapshot(
            configuredRoundCount = s.totalConfiguredRounds,
            roundDurationSeconds = (
                s.rounds.firstOrNull()?.durationSeconds ?: s.timeRemaining
            ),
            standingsTiebreakOrder = if (s.formatDescriptor.hasFixedPairs) {
                // Formats with fixed pairs store no tiebreak order, so on restore they keep the
                // state's default.
                null
            } else {
                s.standingsTiebreakOrder
            },
            kocChampionRule = if (s.isKOCLadderFormat) s.kocChampionRule else null,
            kocPartnerMode = if (s.isKOCLadderFormat) s.kocPartnerMode else null,
            courtCount = s.courtCount,
            openingDrawSeed = s.openingDrawSeed,
        )
        // sourceRevision is at least 1, so a state at revision 0 saves 1 here, while
        // activeRecordRevision below keeps the raw value.
        val record = TournamentRecord(
            id = s.activeRecordID,
            dateEpochMillis = s.activePlayedAtEpochMillis,
            sourceRevision = maxOf(1, s.activeRecordRevision),
            title = title,
            standings = s.standings,
            rounds = s.rounds,
            format = s.selectedFormat,
            configuration = configuration,
            playoff = s.playoffBracket,
            occurrenceID = s.activeOccurrenceID,
        )
        // Court data is saved only for KOC sessions; the last positional argument is always an
        // empty map.
        val koc = if (s.isKOCSession) {
            ActiveKOCSession(
                courtCount = s.kocSessionCourtCount,
                courts = s.kocSessionCourts,
                queue = s.kocSessionQueue,
                completedMatches = s.kocCompletedMatches,
                lastCourt1Winner = s.kocLastCourt1Winner,
                emptyMap(),
            )
        } else {
            null
        }
        return ActiveTournamentSession(
            record = record,
            phase = phaseName(s),
            currentRoundIndex = s.currentRoundIndex,
            timeRemaining = s.timeRemaining,
            expectedEndEpochMillis = s.roundExpectedEndEpochMillis,
            configuredRounds = s.totalConfiguredRounds,
            pendingInputs = s.pendingPlayerInputs,
            koc = koc,
            activeRecordRevision = s.activeRecordRevision,
            players = s.players,
        )
    }

    /** Returns null when the saved phase is home. */
    fun restore(saved: ActiveTournamentSession, nowEpochMillis: Long): OrganizerState? {
        // A saved home phase leaves nothing to resume, so the caller gets null instead of a state.
        if (saved.phase == "home") return null
        val record = saved.record
        // Snapshots with no player list fall back to entrants derived from the record.
        val players = saved.players ?: RecordEntrants.players(record)
        var restored = OrganizerState(
            players = players,
            rounds = record.rounds,
            standings = record.standings,
            playoffBracket = record.playoff,
            selectedFormat = record.format,
        )
        // A null tiebreak order or champion rule leaves the OrganizerState default in place.
        record.configuration?.let { c ->
            c.standingsTiebreakOrder?.let { value ->
                restored = restored.copy(standingsTiebreakOrder = value)
            }
            c.kocChampionRule?.let { value ->
                restored = restored.copy(kocChampionRule = value)
            }
            // Partner mode, court count and seed are taken as saved, even when null.
            restored = restored.copy(
                kocPartnerMode = c.kocPartnerMode,
                courtCount = c.courtCount,
                openingDrawSeed = c.openingDrawSeed,
            )
        }
        // Clamps the index into the rounds list: saved 5 with 3 rounds becomes 2, -1 becomes 0,
        // and with no rounds it is always 0.
        restored = restored.copy(
            currentRoundIndex = saved.currentRoundIndex
                .coerceAtLeast(0)
                .coerceAtMost(maxOf(0, record.rounds.size - 1)),
            timeRemaining = saved.timeRemaining,
            roundExpectedEndEpochMillis = saved.expectedEndEpochMillis,
            totalConfiguredRounds = saved.configuredRounds,
            pendingPlayerInputs = saved.pendingInputs,
            pendingPlayerNames = saved.pendingInputs.map { it.name },
            storedTitle = TournamentTitle.clamped(record.title),
            activeRecordID = record.id,
            activePlayedAtEpochMillis = record.dateEpochMillis,
            activeRecordRevision = saved.activeRecordRevision,
            activeOccurrenceID = record.occurrenceID,
        )
        // KOC fields change only when the snapshot carries KOC data; otherwise they keep their
        // defaults.
        saved.koc?.let { koc ->
            restored = restored.copy(
                kocSessionCourtCount = koc.courtCount,
                kocSessionCourts = koc.courts,
                kocSessionQueue = koc.queue,
                kocCompletedMatches = koc.completedMatches,
                kocLastCourt1Winner = koc.lastCourt1Winner,
            )
        }
        // Read after clamping, so Round and ResultInput pages get an index inside the rounds list,
        // or 0 when it is empty.
        val roundIndex = restored.currentRoundIndex
        // "ready" and "roundReady" both give ROUND_READY and differ only in page; an unknown
        // string keeps the state's default phase and page.
        return when (saved.phase) {
            "config" -> restored.copy(
                phase = TournamentPhase.CONFIG,
                currentMasterPage = MasterPage.Config,
            )
            "playerList" -> restored.copy(
                phase = TournamentPhase.PLAYER_LIST,
                currentMasterPage = MasterPage.PlayerList,
            )
            "ready" -> restored.copy(
                phase = TournamentPhase.ROUND_READY,
                currentMasterPage = MasterPage.Ready,
            )
            "roundReady" -> restored.copy(
                phase = TournamentPhase.ROUND_READY,
                currentMasterPage = MasterPage.Round(roundIndex),
            )
            "roundActive" -> restored.copy(
                phase = TournamentPhase.ROUND_PAUSED,
                currentMasterPage = MasterPage.Round(roundIndex),
                timeRemaining = remainingAfterClose(saved, nowEpochMillis),
            )
            "roundPaused" -> restored.copy(
                phase = TournamentPhase.ROUND_PAUSED,
                currentMasterPage = MasterPage.Round(roundIndex),
            )
            "resultInput" -> restored.copy(
                phase = TournamentPhase.RESULT_INPUT,
                currentMasterPage = MasterPage.ResultInput(roundIndex),
            )
            "sessionActive" -> restored.copy(
                phase = TournamentPhase.SESSION_PAUSED,
                currentMasterPage = MasterPage.Session,
                timeRemaining = remainingAfterClose(saved, nowEpochMillis),
            )
            "sessionPaused" -> restored.copy(
                phase = TournamentPhase.SESSION_PAUSED,
                currentMasterPage = MasterPage.Session,
            )
            else -> restored
        }
    }

    /**
     * Caps the saved time by what is left until the saved end: saved 45 with 30 reported left
     * gives 30, a passed end gives 0, and no expected end returns the saved time unchanged.
     */
    private fun remainingAfterClose(saved: ActiveTournamentSession, nowEpochMillis: Long): Int {
        val expected = saved.expectedEndEpochMillis ?: return saved.timeRemaining
        val remaining = OrganizerSession.secondsRemaining(expected, nowEpochMillis)
        return minOf(saved.timeRemaining, maxOf(0, remaining))
    }

    /**
     * The Ready-page case must come before plain ROUND_READY, or ready states would save as
     * "roundReady"; phases not listed save as "home", which restore turns into null.
     */
    private fun phaseName(s: OrganizerState): String = when {
        s.phase == TournamentPhase.ROUND_READY && s.currentMasterPage == MasterPage.Ready -> "ready"
        s.phase == TournamentPhase.ROUND_ACTIVE -> "roundActive"
        s.phase == TournamentPhase.ROUND_PAUSED -> "roundPaused"
        s.phase == TournamentPhase.SESSION_ACTIVE -> "sessionActive"
        s.phase == TournamentPhase.SESSION_PAUSED -> "sessionPaused"
        s.phase == TournamentPhase.RESULT_INPUT -> "resultInput"
        s.phase == TournamentPhase.CONFIG -> "config"
        s.phase == TournamentPhase.PLAYER_LIST -> "playerList"
        s.phase == TournamentPhase.ROUND_READY -> "roundReady"
        else -> "home"
    }
}
