/*
 * Holds the immutable organizer state for one tournament session and derives read-only views from
 * it. Stored fields cover setup input, scheduled rounds, standings, timer, KOC session data,
 * format settings, record identity and the playoff bracket, and computed properties choose between
 * them. The KOC views switch source: while the ladder format has no completed session matches,
 * courts, queue and court count come from the rounds via KOCLadder; otherwise they come from the
 * stored session lists. Other getters gate navigation, playoffs and advisories from the phase, the
 * round index and the bracket. All fields are vals, so each change is made by copying with new
 * values.
 */
package com.tellarex.core.organizer

import com.tellarex.core.model.PlayerInput
import com.tellarex.core.model.PlayoffBracket
import com.tellarex.core.model.PlayoffFormat
import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.model.formatDescriptor
import com.tellarex.engine.CourtBalance
import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.KOCCourt
import com.tellarex.engine.KOCLadder
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.Match
import com.tellarex.engine.MexicanoFormat
import com.tellarex.engine.Pair
import com.tellarex.engine.Player
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import com.tellarex.engine.StandingsTiebreakOrder
import com.tellarex.engine.StaticTournamentFormat
import com.tellarex.engine.TournamentFormatID
import com.tellarex.engine.TournamentFormatRegistry
import com.tellarex.engine.newIdentifier

/**
 * Full observable UI state, single source of truth for the Organizer
 * screens.
 */
data class OrganizerState(
    val phase: TournamentPhase = TournamentPhase.HOME,
    val currentMasterPage: MasterPage = MasterPage.Home,
    val pendingPlayerNames: List<String> = emptyList(),
    /** Setup entries for the pending players. */
    val pendingPlayerInputs: List<PlayerInput> = emptyList(),
    val players: List<Player> = emptyList(),
    val rounds: List<Round> = emptyList(),
    val currentRoundIndex: Int = 0,
    val standings: List<Standing> = emptyList(),
    val timeRemaining: Int = 0,
    val roundExpectedEndEpochMillis: Long? = null,
    val appIsActive: Boolean = true,
    val error: OrganizerError? = null,

    val kocSessionCourtCount: Int = 0,
    /** Accumulating court display for KOC SESSION results only. */
    val kocSessionCourts: List<KOCCourt> = emptyList(),
    val kocSessionQueue: List<Player> = emptyList(),
    val kocCompletedMatches: List<Match> = emptyList(),
    val kocLastCourt1Winner: Pair? = null,

    val selectedFormat: TournamentFormatID = TournamentFormatID.AMERICANO,
    /** Configured round count; 0 = unset (the rounds list size applies). */
    val totalConfiguredRounds: Int = 0,
    val standingsTiebreakOrder: StandingsTiebreakOrder = StandingsTiebreakOrder.DEFAULT,
    val kocChampionRule: KOCChampionRule = KOCChampionRule.DEFAULT,
    /** KOC pairing model; null when not set. */
    val kocPartnerMode: KOCPartnerMode? = null,
    val courtCount: Int? = null,
    /** Tournament-level draw seed. */
    val openingDrawSeed: ULong? = null,

    val storedTitle: String = "",
    val activeSeriesName: String? = null,
    /** Active session identity. */
    val activeRecordID: String = newIdentifier(),
    val activePlayedAtEpochMillis: Long = 0L,
    val activeRecordRevision: Int = 0,
    val activeOccurrenceID: String? = null,
    /** Set while playoff brackets are in play. */
    val playoffBracket: PlayoffBracket? = null,
    /** Guest result not yet saved. */
    val unsavedGuestRecord: TournamentRecord? = null
) {
    // ── Derived helpers ─────────────────────────────────────────────

    val isKOCFormat: Boolean get() = selectedFormat == TournamentFormatID.KING_OF_THE_COURT ||
        selectedFormat == TournamentFormatID.QUEUE_KING_OF_COURT

    val isKOCLadderFormat: Boolean get() = selectedFormat == TournamentFormatID.KING_OF_THE_COURT

    // Ladder-by-rounds mode holds only for KING_OF_THE_COURT, and only until a session match is
    // recorded; once kocCompletedMatches gains an entry, the KOC views read the session fields
    // instead.
    private val isKOCLadderByRounds: Boolean get() = isKOCLadderFormat && kocCompletedMatches.isEmpty()

    // Always true for QUEUE_KING_OF_COURT, and true for KING_OF_THE_COURT once completed matches
    // exist.
    val isKOCSession: Boolean get() = isKOCFormat && !isKOCLadderByRounds

    // In ladder mode the courts come from the current round, so an out-of-range currentRoundIndex
    // yields an empty list.
    val kocCourts: List<KOCCourt>
        get() = if (isKOCLadderByRounds) currentRound?.let(KOCLadder::courts) ?: emptyList() else kocSessionCourts

    // The ladder queue is recomputed from players and rounds for the current index rather than
    // stored.
    val kocWaitingQueue: List<Player>
        get() = if (isKOCLadderByRounds) ladderQueue(currentRoundIndex) else kocSessionQueue

    // In ladder mode the count follows the derived court list, so it is 0 when there is no current
    // round.
    val kocCourtCount: Int
        get() = if (isKOCLadderByRounds) kocCourts.size else kocSessionCourtCount

    fun ladderQueue(index: Int): List<Player> =
        KOCLadder.queue(index, players, rounds)

    // Scans rounds newest first and returns the winner of the first match of the latest round
    // whose first match has an outcome. Rounds with no matches, or whose first match has no
    // outcome, are skipped.
    val ladderLastCourt1Winner: Pair?
        get() {
            // Session mode tracks this value in kocLastCourt1Winner instead.
            if (!isKOCLadderByRounds) return null
            for (i in rounds.indices.reversed()) {
                val first = rounds[i].matches.firstOrNull() ?: continue
                val outcome = KOCLadder.outcome(first)
                if (outcome != null) return outcome.winner
            }
            return null
        }

    /** Ladder levels are kept when a winner is chosen. */
    val keepsLevelScoreWithChosenWinner: Boolean get() = isKOCLadderFormat

    // Fixed pairs apply only to the ladder format, and a null partner mode counts as not fixed.
    val usesFixedKOCPairs: Boolean get() = isKOCLadderFormat && kocPartnerMode == KOCPartnerMode.FIXED

    val formatDescriptor: FormatDescriptor
        get() = formatDescriptor(selectedFormat, kocPartnerMode)

    /** Single source for the stable tournament identity. */
    val activeTournamentID: String get() = activeRecordID

    val currentRound: Round? get() = round(currentRoundIndex)

    // Returns null for a negative or too-large index instead of throwing.
    fun round(at: Int): Round? = rounds.getOrNull(at)

    // With no rounds, size - 1 is -1, so index 0 already counts as the last round.
    val isLastRound: Boolean get() = currentRoundIndex >= rounds.size - 1

    // True as soon as any single round is scored.
    val hasActiveUnsavedProgress: Boolean
        get() = rounds.any { it.isScored }

    // Example: 3 generated rounds with 5 configured gives 5; with 0 configured, the size of the
    // rounds list applies.
    val totalRounds: Int get() = maxOf(rounds.size, totalConfiguredRounds)

    val currentRoundNumber: Int get() = currentRoundIndex + 1

    // Allows a return to setup only before anything has happened: the first round is ready and
    // shown, it has no start time, and no match has a score on either side. An empty rounds list
    // returns false.
    val canReturnToSetupBeforeFirstRound: Boolean
        get() {
            val first = rounds.firstOrNull() ?: return false
            return phase == TournamentPhase.ROUND_READY &&
                currentRoundIndex == 0 &&
                currentMasterPage == MasterPage.Round(0) &&
                first.startEpochMillis == null &&
                first.matches.all { it.scoresPair1 == null && it.scoresPair2 == null }
        }

    // Example: finishing at index 2 of 5 rounds gives true, while finishing at index 4 gives
    // false.
    val hasUnplayedRounds: Boolean
        get() = phase == TournamentPhase.FINISHED && currentRoundIndex < rounds.size - 1

    val hasUnsavedGuestResult: Boolean get() = unsavedGuestRecord != null

    // ── Playoff gating ──────────────────────────────────────────────

    val availablePlayoffFormats: List<PlayoffFormat>
        get() = PlayoffFormat.availableFormats(standings.size)

    // Playoffs can start only once, after the tournament finishes, and only if the standings size
    // allows at least one format.
    val canStartPlayoffs: Boolean
        get() =
            phase == TournamentPhase.FINISHED &&
                playoffBracket == null &&
                availablePlayoffFormats.isNotEmpty()

    /** The first played stage with a match that has no recorded winner;
     *  null once every stage is decided. */
    val currentPlayoffStage: PlayoffRoundStage?
        get() {
            val bracket = playoffBracket ?: return null
            // Stages are checked in played order, so an earlier undecided stage hides any later
            // ones.
            return bracket.playedStages.firstOrNull { stage ->
                bracket.matches(stage).any { it.winnerTeamId == null }
            }
        }

    // ── Derived advisories ──────────────────────────────────────────

    val matchBalanceNotice: MatchBalanceNotice?
        get() {
            // KOC formats and an empty player list never get a notice.
            if (players.isEmpty() || isKOCFormat) return null
            // Static formats count from the actual round schedule. Mexicano counts from the player
            // count, the effective courts and totalRounds, because later rounds may not be
            // generated yet. Any other format reports 0.
            val unevenBySchedule = when (val format = TournamentFormatRegistry.format(selectedFormat)) {
                is StaticTournamentFormat ->
                    CourtBalance.playersWithFewerMatches(players, rounds)
                is MexicanoFormat ->
                    CourtBalance.playersWithFewerMatches(
                        players.size,
                        format.effectiveCourts(players.size, courtCount),
                        totalRounds
                    )
                else -> 0
            }
            // A count of zero yields null, so no notice is shown.
            return unevenBySchedule.takeIf { it > 0 }?.let(::MatchBalanceNotice)
        }

    // Falls back to 600 seconds when the first round supplies no duration, including when there
    // are no rounds.
    val playoffRoundDurationSeconds: Int
        get() = rounds.firstOrNull()?.durationSeconds ?: 600
}
