package com.tellarex.core.organizer

import com.tellarex.engine.Round
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.model.PlayoffBracketBuilder
import com.tellarex.core.model.PlayoffFormat
import com.tellarex.core.model.PlayoffPairingStrategy
import com.tellarex.core.model.RetaName
import com.tellarex.core.model.TournamentConfigurationSnapshot
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.model.TournamentTitle
import com.tellarex.core.model.trimmingWhitespaces
import com.tellarex.core.model.trimmingWhitespacesAndNewlines
import com.tellarex.core.store.ActiveTournamentSessionStore
import com.tellarex.core.store.DocumentStore
import com.tellarex.core.store.StandingsPreferencesStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.engine.CourtSide
import com.tellarex.engine.DynamicTournamentFormat
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.Match
import com.tellarex.engine.MexicanoPairingMode
import com.tellarex.engine.NameCollator
import com.tellarex.engine.Player
import com.tellarex.engine.ScoreValidation
import com.tellarex.engine.SeededDraw
import com.tellarex.engine.SessionBasedTournamentFormat
import com.tellarex.engine.Standing
import com.tellarex.engine.StandingsTiebreakOrder
import com.tellarex.engine.StaticTournamentFormat
import com.tellarex.engine.TournamentConfig
import com.tellarex.engine.TournamentContext
import com.tellarex.engine.TournamentFormat
import com.tellarex.engine.TournamentFormatID
import com.tellarex.engine.TournamentFormatRegistry
import com.tellarex.engine.TournamentGenerationError
import com.tellarex.engine.TournamentWinner
import com.tellarex.engine.ValidationResult
import com.tellarex.engine.newIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.floor
import kotlin.math.max
import kotlin.random.Random

// Small pure helpers used by the organizer session.

internal fun <T> List<T>.replacing(index: Int, value: T): List<T> =
    toMutableList().also { it[index] = value }

/** A round with the scores written on the sheet applied to its matches. */
internal fun Round.withScores(scores: List<MatchScore>, keepsChosenWinner: Boolean): Round {
    // If the sheet lists a match twice, the later score overwrites the earlier one.
    val updated = matches.toMutableList()
    for (score in scores) {
        val index = updated.indexOfFirst { it.id == score.matchId }
        // Scores naming a match that isn't in this round are ignored, not reported.
        if (index < 0) continue
        // A chosen winner only matters when the scores are level.
        val clashWinner = if (keepsChosenWinner && score.pair1 == score.pair2) score.winner else null
        // Unless keepsChosenWinner is set and the scores are level, any stored winner is cleared.
        updated[index] = updated[index].copy(scoresPair1 = score.pair1, scoresPair2 = score.pair2, winnerSide = clashWinner)
    }
    return copy(matches = updated)
}

/**
 * The tournament organizer's state holder: it drives the setup flow, round
 * generation, timers, result entry and persistence of the active tournament.
 */
public class OrganizerSession(
    private val documents: DocumentStore,
    private val history: TournamentHistoryStore,
    private val preferences: StandingsPreferencesStore,
    private val alerts: RoundAlerts,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { PlatformClock.nowEpochMillis() },
    private val dialect: () -> OnePadelDialect = { OnePadelDialect.MEXICO },
    private val keepsHistory: () -> Boolean = { true },
    private val random: Random = Random.Default,
    private val collator: NameCollator = NameCollator.default,
    private val momentsEnabled: () -> Boolean = { false },
) {
    private val activeSessionStore = ActiveTournamentSessionStore(documents)

    // Declared after activeSessionStore because restoreActiveSession reads it during construction.
    // A stored session wins over a fresh state, and init below runs only after this value is set.
    private val _state = MutableStateFlow<OrganizerState>(restoreActiveSession() ?: freshState())
    public val state: StateFlow<OrganizerState> = _state.asStateFlow()

    private var timerJob: Job? = null

    private val _moment = MutableStateFlow<OnePadelMoment?>(null)
    public val moment: StateFlow<OnePadelMoment?> = _moment.asStateFlow()

    init {
        val phase = _state.value.phase
        // A restored paused round or session has no endpoint, so any round-end alert still pending
        // is withdrawn.
        if (
            phase == TournamentPhase.ROUND_PAUSED ||
            phase == TournamentPhase.SESSION_PAUSED
        ) {
            alerts.cancel()
        }
        closeLegacyLadderSession()
    }

    /** Clears the shown moment, unless a newer one has replaced it. */
    public fun momentShown(id: String) {
        // Compare-and-clear: a moment shown after `id` is kept.
        _moment.update { current -> if (current?.id == id) null else current }
    }

    private fun roundStartedMoment(s: OrganizerState, seconds: Int) {
        if (momentsEnabled()) {
            _moment.value = OnePadelMoment(
                OnePadelMoment.Kind.RoundStarted(s.currentRoundNumber, s.totalRounds, seconds),
            )
        }
    }

    /** A restored King of the Court ladder session is finalized from its
     * played matches, or reset when none were played. */
    private fun closeLegacyLadderSession() {
        val s = _state.value
        if (!s.isKOCLadderFormat) return
        if (
            s.phase != TournamentPhase.SESSION_ACTIVE &&
            s.phase != TournamentPhase.SESSION_PAUSED
        ) {
            return
        }
        if (s.kocCompletedMatches.isEmpty()) {
            // A session with no played match leaves nothing to record and is discarded.
            reset()
        } else {
            // The endpoint is cleared so the finished state holds no live timer.
            commitKOCSession(s.copy(roundExpectedEndEpochMillis = null))
            activeSessionStore.clear()
        }
    }

    private fun freshState(): OrganizerState {
        val now = clock()
        return OrganizerState(
            storedTitle = documents.read(TITLE_KEY) ?: "",
            activePlayedAtEpochMillis = now,
        )
    }

    public fun setStandingsTiebreakOrder(order: StandingsTiebreakOrder) {
        // Standings are re-sorted with the new order. A finished tournament also re-persists its
        // record.
        var next = _state.value.copy(standingsTiebreakOrder = order)
        if (next.rounds.isNotEmpty()) {
            next = next.copy(standings = computeStandings(next, next.rounds))
        }
        commit(if (next.phase == TournamentPhase.FINISHED) persistRecord(next) else next)
    }

    public fun setKOCChampionRule(rule: KOCChampionRule) {
        commit(_state.value.copy(kocChampionRule = rule))
    }

    public fun setKOCPartnerMode(mode: KOCPartnerMode) {
        commit(_state.value.copy(kocPartnerMode = mode))
        preferences.lastKOCPartnerMode = mode
    }

    /** Guidance only; valid entry is defined by whether the format accepts the entrants. */
    public fun recommendedRounds(forPlayerCount: Int, courtCount: Int? = null): Int =
        activeFormat(_state.value).recommendedRounds(forPlayerCount, courtCount)

    /** Hard schedulability bound for the selected format at a player count. */
    public fun maxUsefulRounds(forPlayerCount: Int, courtCount: Int? = null): Int? =
        activeFormat(_state.value).maxUsefulRounds(forPlayerCount, courtCount)

    /** Safe formula-derived court range for the selected format. */
    public fun courtRange(forPlayerCount: Int): IntRange =
        activeFormat(_state.value).courtRange(forPlayerCount)

    // MARK: - Tournament title
    // The name follows the start date until the organizer edits it; an edited
    // name sticks, sanitised through `TournamentTitle.clamped`.

    /** The active tournament name — the stored value, or an automatic name
     * phrased for the dialect when none was set. */
    public var tournamentTitle: String
        get() = tournamentTitle(_state.value)
        set(value) {
            commit(withStoredTitle(_state.value, TournamentTitle.clamped(value)))
        }

    /** The current setup's display alias and name. */
    public val tournamentAlias: String? get() = tournamentRetaName(_state.value).alias
    public val tournamentName: String get() = tournamentRetaName(_state.value).name

    /** What would be stored for an alias: the trimmed alias sanitised, or the
     * active series name when the alias is blank. */
    public fun storedTitle(forAlias: String): String? {
        val trimmed = forAlias.trimmingWhitespacesAndNewlines()
        return if (trimmed.length > 0) TournamentTitle.clamped(trimmed) else _state.value.activeSeriesName
    }

    /** The finished tournament's winners. Empty before the tournament finishes. */
    public val winners: List<TournamentWinner>
        get() {
            val s = _state.value
            return if (s.phase == TournamentPhase.FINISHED) winners(s) else emptyList()
        }

    private fun winners(s: OrganizerState): List<TournamentWinner> {
        if (s.isKOCLadderFormat && s.kocChampionRule == KOCChampionRule.LAST_COURT_WINNER) {
            // The live session's court-1 winner is preferred over the ladder's.
            val pair = s.kocLastCourt1Winner ?: s.ladderLastCourt1Winner
            if (pair != null) {
                // Members without a standing are dropped. If the first member is missing, the
                // second becomes the primary winner.
                val members = listOf(pair.player1, pair.player2).mapNotNull { member ->
                    s.standings.firstOrNull { it.player.id == member.id }
                }
                val primary = members.firstOrNull() ?: return emptyList()
                return listOf(
                    TournamentWinner(
                        player = primary.player,
                        partner = if (members.size > 1) members[1].player else null,
                        category = TournamentWinner.Category.Overall,
                        finalStanding = primary,
                    ),
                )
            }
        }
        val primary = s.standings.firstOrNull()
        // Fixed pairs produce one winner entry, with the partner found by seat.
        if (s.usesFixedKOCPairs && primary != null) {
            return listOf(
                TournamentWinner(
                    player = primary.player,
                    partner = fixedKOCPartner(primary.player, s.players),
                    category = TournamentWinner.Category.Overall,
                    finalStanding = primary,
                ),
            )
        }
        return activeFormat(s).determineWinners(s.standings)
    }

    /** The active tournament as a record: the unsaved guest result, else the
     * saved history entry, else one built from the live state. */
    public val resultRecord: TournamentRecord
        get() {
            val s = _state.value
            // Precedence: unsaved guest result, then the saved history entry, then a record built
            // from live state.
            s.unsavedGuestRecord?.let { return it }
            history.records.value.firstOrNull { it.id == s.activeRecordID }?.let { return it }
            return TournamentRecord(
                id = s.activeRecordID,
                dateEpochMillis = s.activePlayedAtEpochMillis,
                sourceRevision = s.activeRecordRevision.coerceAtLeast(1),
                standings = s.standings,
                rounds = s.rounds,
                format = s.selectedFormat,
                playoff = s.playoffBracket,
                occurrenceID = s.activeOccurrenceID,
            )
        }

    /** Write the unsaved guest result into history. Returns `true` only when
     * the record was actually written; a no-op when there is no guest result
     * or history is not kept. */
    public fun saveGuestResultIfSignedIn(): Boolean {
        val record = _state.value.unsavedGuestRecord ?: return false
        // The guest result stays held when history is not kept.
        if (!keepsHistory()) return false
        history.upsert(record)
        commit(_state.value.copy(unsavedGuestRecord = null))
        return true
    }

    /** Bind the live flow to a hosted event occurrence. */
    public fun setActiveOccurrence(occurrenceID: String?) {
        commit(_state.value.copy(activeOccurrenceID = occurrenceID))
    }

    /** Begin a tournament from a hosted event — players pre-filled, with the
     * tournament bound to the occurrence. */
    public fun startFromOccurrence(
        occurrenceID: String,
        playerInputs: List<PlayerInput>,
        title: String?,
        seriesName: String? = null,
    ) {
        // The series name wins over the title, and it is kept only when it names a recurring
        // automatic kind.
        val authoritativeName = seriesName ?: title
        val next = _state.value
        commit(
            next.copy(
                pendingPlayerNames = playerInputs.map { it.name },
                pendingPlayerInputs = playerInputs,
                activeSeriesName = authoritativeName.takeIf {
                    RetaName.automaticKind(it) == RetaName.Kind.RECURRING
                },
            ),
        )
        goToPlayerList(title)
        // The occurrence is bound after goToPlayerList, which has already written the title.
        setActiveOccurrence(occurrenceID)
    }

    // MARK: - Phase navigation

    public fun goToPlayerList(title: String? = null) {
        commit(withStoredTitle(_state.value, title ?: "").copy(
            phase = TournamentPhase.PLAYER_LIST,
            currentMasterPage = MasterPage.PlayerList,
        ))
    }

    public fun selectFormat(format: TournamentFormatID) {
        // Formats that aren't implemented fall back to Americano.
        val chosen = if (!format.isImplemented) TournamentFormatID.AMERICANO else format
        // Remembered for the next setup.
        documents.write(LAST_FORMAT_KEY, chosen.rawValue)
        val current = _state.value
        // Every format selection overwrites these settings with the saved defaults. The partner
        // mode applies only to King of the Court.
        val order = preferences.defaultTiebreakOrder
        val rule = preferences.defaultKOCChampionRule
        val partnerMode = if (chosen == TournamentFormatID.KING_OF_THE_COURT) {
            preferences.lastKOCPartnerMode ?: KOCPartnerMode.DEFAULT
        } else null
        commit(
            current.copy(
                selectedFormat = chosen,
                standingsTiebreakOrder = order,
                kocChampionRule = rule,
                kocPartnerMode = partnerMode,
            ),
        )
    }

    public fun loadLastUsedFormat(): TournamentFormatID {
        val stored = documents.read(LAST_FORMAT_KEY) ?: return TournamentFormatID.AMERICANO
        // An unknown or unimplemented stored format falls back to Americano.
        val format = TournamentFormatID.fromRawValue(stored)?.takeIf { it.isImplemented }
        return format ?: TournamentFormatID.AMERICANO
    }

    public fun goToConfig(playerInputs: List<PlayerInput>) {
        val current = _state.value
        commit(current.copy(
            phase = TournamentPhase.CONFIG,
            currentMasterPage = MasterPage.Config,
            pendingPlayerNames = playerInputs.map { it.name },
            pendingPlayerInputs = playerInputs,
        ))
    }

    public fun backToHome() {
        commit(_state.value.copy(phase = TournamentPhase.HOME, currentMasterPage = MasterPage.Home))
    }

    public fun backToPlayerList() {
        commit(_state.value.copy(phase = TournamentPhase.PLAYER_LIST, currentMasterPage = MasterPage.PlayerList))
    }

    public fun backToConfig() {
        commit(_state.value.copy(phase = TournamentPhase.CONFIG, currentMasterPage = MasterPage.Config))
    }

    /** Leave the ready page: queue sessions start their courts, other formats
     * open the first round. */
    public fun startTournamentFromReady() {
        if (momentsEnabled()) {
            val s = _state.value
            _moment.value = OnePadelMoment(
                OnePadelMoment.Kind.RetaStarted(
                    tournamentName,
                    s.players.size,
                    if (s.selectedFormat == TournamentFormatID.QUEUE_KING_OF_COURT) null else s.totalRounds,
                ),
            )
        }
        if (_state.value.selectedFormat == TournamentFormatID.QUEUE_KING_OF_COURT) {
            startKOCQueueSession()
            return
        }
        // Other formats only move to the first round's page. The phase stays ready until the timer
        // starts.
        commit(_state.value.copy(currentMasterPage = MasterPage.Round(0)))
    }

    /** Go back to setup, settings intact, before the first round starts. */
    public fun returnToSetupBeforeFirstRound() {
        if (!_state.value.canReturnToSetupBeforeFirstRound) return
        commit(_state.value.copy(error = null))
        backToConfig()
    }

    /** Confirmed abandonment of the live tournament. */
    public fun discardActiveTournament() = reset()

    public fun backToResultInput() {
        val current = _state.value
        // The first round has no earlier result page to go back to.
        if (current.currentRoundIndex <= 0) return
        val round = current.currentRoundIndex - 1
        commit(current.copy(
            phase = TournamentPhase.RESULT_INPUT,
            currentMasterPage = MasterPage.ResultInput(round),
            currentRoundIndex = round,
        ))
    }

    /** The app went to the background: mark it inactive and stop the display
     * tick of an active round. The endpoint survives and is synced on
     * foreground. */
    public fun suspendTimerForBackground() {
        commit(_state.value.copy(appIsActive = false))
        // Only a running round stops its display tick. A running session's tick is left as it is.
        if (_state.value.phase != TournamentPhase.ROUND_ACTIVE) return
        cancelTimer()
    }

    /** Abandon the tournament in place — the in-progress setup and the
     * scoring flow — back to the idle home surface. */
    public fun cancelTournament() {
        // Unlike reset, this also returns the selected format to Americano and keeps the current
        // settings.
        activeSessionStore.clear()
        cancelTimer()
        alerts.cancel()
        val idle = withStoredTitle(_state.value, "")
        commit(
            withoutKOCSession(
                idle.copy(
                    phase = TournamentPhase.HOME,
                    currentMasterPage = MasterPage.Home,
                    pendingPlayerNames = emptyList(),
                    pendingPlayerInputs = emptyList(),
                    players = emptyList(),
                    rounds = emptyList(),
                    currentRoundIndex = 0,
                    standings = emptyList(),
                    timeRemaining = 0,
                    roundExpectedEndEpochMillis = null,
                    error = null,
                    selectedFormat = TournamentFormatID.AMERICANO,
                    totalConfiguredRounds = 0,
                    activeSeriesName = null,
                    activeOccurrenceID = null,
                ),
            ),
        )
    }

    /** Generate the tournament's rounds and land on ready-to-start. */
    public fun startTournament(
        timePerRoundSeconds: Int,
        numRounds: Int,
        courtCount: Int? = null,
        drawSeed: ULong? = null,
    ) {
        var state = _state.value.copy(error = null, courtCount = courtCount)
        val inputs = state.pendingPlayerInputs
        val names = state.pendingPlayerNames
            .map { it.trimmingWhitespaces() }
            .filter { it.isNotEmpty() }
        val entrants = if (inputs.isNotEmpty()) {
            // Inputs are filtered by the same blank-name rule as the names, so both lists line up
            // when they were built from the same list. zip stops at the shorter list.
            names.zip(inputs.filter { it.name.trimmingWhitespaces().isNotEmpty() }) { name, input ->
                Player(name = name, personID = input.personID, gender = input.gender, club = input.club)
            }
        } else {
            names.map { Player(name = it) }
        }

        // The config lists names in entry order. The drawn order reaches the format only through
        // the context's players.
        val config = TournamentConfig(
            playerNames = names,
            timePerRoundSeconds = timePerRoundSeconds,
            courtCount = courtCount,
            format = state.selectedFormat,
            kocPartnerMode = state.kocPartnerMode.takeIf { state.isKOCLadderFormat },
        )
        // Only drawing formats get a seed; a given seed reproduces the same opening draw. The seed
        // is kept as openingDrawSeed and recorded in the configuration snapshot.
        val activeSeed = if (drawsOpeningRound(state.selectedFormat)) {
            drawSeed ?: random.nextLong().toULong()
        } else null
        val activeEntrants = drawnEntrants(entrants, state.selectedFormat, state.usesFixedKOCPairs, activeSeed)
        val format = activeFormat(state)

        // An invalid entry commits only the first error and the court count; the record identity
        // is untouched.
        when (val validation = format.validate(activeEntrants, config)) {
            is ValidationResult.Invalid -> {
                val first = validation.errors.firstOrNull()
                commit(state.copy(error = if (first != null) OrganizerError.Validation(first) else null))
                return
            }
            else -> Unit
        }

        // Fresh record identity for this tournament.
        state = withoutKOCSession(state.copy(
            totalConfiguredRounds = numRounds,
            openingDrawSeed = activeSeed,
            activeRecordID = newIdentifier(),
            activePlayedAtEpochMillis = clock(),
            activeRecordRevision = 0,
        ))

        val context = TournamentContext(
            players = activeEntrants,
            completedRounds = emptyList(),
            standings = emptyList(),
            config = config,
            totalRounds = numRounds,
        )

        val generatedRounds: List<Round>
        try {
            // Static formats deal every round now, dynamic formats only the first, and session
            // formats none, because their courts are laid out when play starts.
            when (format) {
                is StaticTournamentFormat -> generatedRounds = format.generateAllRounds(context)
                is DynamicTournamentFormat -> generatedRounds = listOf(format.generateNextRound(context))
                is SessionBasedTournamentFormat -> generatedRounds = emptyList()
                else -> throw TournamentGenerationError.GenerationFailed()
            }
        } catch (_: TournamentGenerationError.InvalidPlayerCount) {
            commit(state.copy(error = OrganizerError.InvalidPlayerCount))
            return
        } catch (_: TournamentGenerationError.GenerationFailed) {
            commit(state.copy(error = OrganizerError.GenerationFailed))
            return
        } catch (e: Exception) {
            commit(state.copy(error = OrganizerError.Unexpected(e.message ?: e.toString())))
            return
        }

        val roundsState = state.copy(players = activeEntrants, rounds = generatedRounds)
        // Computed over no rounds, so the ready page shows a table before any score.
        val standings = computeStandings(roundsState, emptyList())
        commit(roundsState.copy(
            phase = TournamentPhase.ROUND_READY,
            currentMasterPage = MasterPage.Ready,
            currentRoundIndex = 0,
            standings = standings,
            timeRemaining = timePerRoundSeconds,
        ))
    }

    /**
     * The organizer edits the current round's clock. Before the round starts,
     * it edits that round's scheduled duration too; while paused it edits only
     * the countdown. Clamped to 60–5400 seconds.
     */
    public fun setCurrentRoundDuration(seconds: Int) {
        val state = _state.value
        if (
            state.phase != TournamentPhase.ROUND_READY &&
            state.phase != TournamentPhase.ROUND_PAUSED
        ) return
        val clamped = seconds.coerceIn(60, 5400)
        val round = state.rounds.getOrNull(state.currentRoundIndex)
        commit(state.copy(
            rounds = if (state.phase == TournamentPhase.ROUND_READY && round != null)
                state.rounds.replacing(state.currentRoundIndex, round.copy(durationSeconds = clamped))
            else
                state.rounds,
            timeRemaining = clamped,
        ))
    }

    /** Start (or resume from pause) the current round's timer. A positive
     * `watchSecondsRemaining` replaces the paused countdown before resuming. */
    public fun startTimer(watchSecondsRemaining: Int? = null) {
        var state = _state.value
        val startable = state.phase == TournamentPhase.ROUND_READY ||
            state.phase == TournamentPhase.ROUND_PAUSED
        if (!startable) return

        // While paused with a usable watch countdown, adopt it before resuming.
        if (state.phase == TournamentPhase.ROUND_PAUSED &&
            watchSecondsRemaining != null && watchSecondsRemaining > 0) {
            state = state.copy(timeRemaining = watchSecondsRemaining)
        }

        val round = state.currentRoundIndex
        val current = state.rounds.getOrNull(round) ?: return
        cancelTimer()
        val now = clock()
        val wasReady = state.phase == TournamentPhase.ROUND_READY
        // The start is stamped only when leaving ready. Resuming from pause keeps the round's
        // original start.
        val startedRound = if (wasReady) current.copy(startEpochMillis = now) else current

        alerts.clearDelivered()
        scheduleRoundEndAlert(state.timeRemaining, state.currentRoundNumber, state.totalRounds)
        val started = state.copy(
            phase = TournamentPhase.ROUND_ACTIVE,
            currentMasterPage = MasterPage.Round(round),
            rounds = state.rounds.replacing(
                round,
                startedRound.copy(endEpochMillis = null),
            ),
            roundExpectedEndEpochMillis = now + state.timeRemaining * 1000L,
        )
        commit(started)
        if (wasReady) roundStartedMoment(state, state.timeRemaining)
        restartTimerTask()
    }

    public fun pauseTimer() {
        val state = _state.value
        if (state.phase != TournamentPhase.ROUND_ACTIVE) return
        cancelTimer()
        alerts.cancel()
        commit(state.copy(
            phase = TournamentPhase.ROUND_PAUSED,
            currentMasterPage = MasterPage.Round(state.currentRoundIndex),
            roundExpectedEndEpochMillis = null, // paused: no live tick
        ))
    }

    /**
     * Run the current round against an absolute endpoint. Repeating the same
     * endpoint for an active round is a no-op; an endpoint already passed
     * expires the round.
     */
    public fun applyRunningTimer(endsAtEpochMillis: Long) {
        val state = _state.value
        val startable = state.phase == TournamentPhase.ROUND_READY ||
            state.phase == TournamentPhase.ROUND_PAUSED ||
            state.phase == TournamentPhase.ROUND_ACTIVE
        if (!startable) return
        val round = state.currentRoundIndex
        val current = state.rounds.getOrNull(round) ?: return
        val now = clock()
        val wasActive = state.phase == TournamentPhase.ROUND_ACTIVE
        // Receiving the same endpoint again must not reschedule the alert or restart the tick.
        if (wasActive && state.roundExpectedEndEpochMillis == endsAtEpochMillis) return
        cancelTimer()
        val wasReady = state.phase == TournamentPhase.ROUND_READY
        val startedRound = if (wasReady) current.copy(startEpochMillis = now) else current
        val seconds = secondsRemaining(endsAtEpochMillis, now)
        val started = state.copy(
            phase = TournamentPhase.ROUND_ACTIVE,
            currentMasterPage = if (wasActive) state.currentMasterPage else MasterPage.Round(round),
            rounds = state.rounds.replacing(
                round,
                startedRound.copy(endEpochMillis = null),
            ),
            timeRemaining = maxOf(0, seconds),
            roundExpectedEndEpochMillis = endsAtEpochMillis,
        )
        // An endpoint already passed goes straight to result entry, without the round-end sound.
        if (seconds <= 0) {
            commit(started)
            roundTimeExpired(fresh = false)
            return
        }
        // Delivered alerts are cleared only on entering the active phase, not on re-syncing a
        // running round.
        if (!wasActive) alerts.clearDelivered()
        scheduleRoundEndAlert(seconds, state.currentRoundNumber, state.totalRounds)
        commit(started)
        if (wasReady) roundStartedMoment(state, seconds)
        restartTimerTask()
    }

    public fun applyPausedTimer(remainingMillis: Long) {
        val state = _state.value
        if (
            state.phase != TournamentPhase.ROUND_ACTIVE &&
            state.phase != TournamentPhase.ROUND_PAUSED
        ) {
            return
        }
        // Milliseconds are rounded to whole seconds, for example 1500 ms to 2. Negative input
        // counts as 0.
        val seconds = secondsRemaining(maxOf(0, remainingMillis), 0).coerceAtLeast(0)
        if (state.phase == TournamentPhase.ROUND_PAUSED) {
            // While paused, only the countdown changes, and only when it differs.
            if (state.timeRemaining != seconds) commit(state.copy(timeRemaining = seconds))
            return
        }
        cancelTimer()
        alerts.cancel()
        commit(
            state.copy(
                phase = TournamentPhase.ROUND_PAUSED,
                currentMasterPage = MasterPage.Round(state.currentRoundIndex),
                timeRemaining = seconds,
                roundExpectedEndEpochMillis = null,
            ),
        )
    }

    /**
     * Expire the running round or session once its endpoint has passed.
     * Does nothing before expiry.
     */
    public fun expireRoundIfOverdue() {
        val s = _state.value
        if (s.phase != TournamentPhase.ROUND_ACTIVE &&
            s.phase != TournamentPhase.SESSION_ACTIVE) return
        val end = s.roundExpectedEndEpochMillis ?: return
        if (secondsRemaining(end, clock()) <= 0) {
            cancelTimer()
            roundTimeExpired(fresh = false)
        }
    }

    /** Foreground: recompute the displayed remainder from the endpoint and
     * re-arm the round-end alert against that fresh window. */
    public fun syncTimerOnForeground() {
        // The app is marked active before any early return, and delivered alerts are cleared even
        // when nothing is running.
        commit(_state.value.copy(appIsActive = true))
        alerts.clearDelivered()
        val s = _state.value
        if (s.phase != TournamentPhase.ROUND_ACTIVE &&
            s.phase != TournamentPhase.SESSION_ACTIVE) return
        val end = s.roundExpectedEndEpochMillis ?: return
        val remaining = secondsRemaining(end, clock())
        cancelTimer()
        if (remaining <= 0) roundTimeExpired(fresh = false)
        else {
            commit(s.copy(timeRemaining = remaining))
            scheduleRoundEndAlert(remaining, s.currentRoundNumber, s.totalRounds)
            restartTimerTask()
        }
    }

    // MARK: - Result entry / navigation

    public fun skipToResultInput() {
        cancelTimer()
        alerts.cancel()
        val s = _state.value
        val round = s.currentRoundIndex
        val current = s.rounds.getOrNull(round)
        // Skipping ahead still stamps the round's completion time.
        val stamped = if (current == null) s.rounds
        else s.rounds.replacing(round, current.copy(endEpochMillis = clock()))
        commit(s.copy(
            phase = TournamentPhase.RESULT_INPUT,
            currentMasterPage = MasterPage.ResultInput(round),
            rounds = stamped,
            timeRemaining = 0,
            roundExpectedEndEpochMillis = null,
        ))
    }

    public fun scrollForwardFromRound(roundIndex: Int) {
        if (roundIndex == _state.value.currentRoundIndex) {
            skipToResultInput()
            return
        }
        commit(_state.value.copy(currentMasterPage = MasterPage.ResultInput(roundIndex)))
    }

    public fun scrollBack() {
        when (val page = _state.value.currentMasterPage) {
            MasterPage.Home -> Unit
            MasterPage.PlayerList -> Unit
            MasterPage.Config -> Unit
            MasterPage.Ready -> Unit
            MasterPage.Session -> Unit
            is MasterPage.Round -> {
                // Pause a running round before leaving it.
                if (_state.value.phase == TournamentPhase.ROUND_ACTIVE) pauseTimer()
                // State is re-read because pauseTimer may have committed just before.
                val current = _state.value
                commit(current.copy(
                    currentMasterPage = if (page.index > 0) MasterPage.ResultInput(page.index - 1)
                    else MasterPage.Config,
                ))
            }
            is MasterPage.ResultInput ->
                commit(_state.value.copy(currentMasterPage = MasterPage.Round(if (page.index > 0) page.index else 0)))
            MasterPage.Standings -> {
                val current = _state.value
                commit(current.copy(
                    currentMasterPage = if (current.isKOCSession) MasterPage.Session
                    else MasterPage.ResultInput(current.rounds.size - 1),
                ))
            }
        }
    }

    public fun submitResults(scores: List<MatchScore>, forRound: Int) {
        val state = _state.value
        if (forRound < 0 || forRound >= state.rounds.size) return

        val round = state.rounds[forRound]
        val expectedMatchIds = round.matches.map { it.id }.toSet()
        val submittedIds = scores.map { it.matchId }
        // The size check catches duplicates the set check alone misses. With matches {a, b, c},
        // [a, a, b, c] fails on size and [a, a, b] fails on the set.
        if (submittedIds.size != expectedMatchIds.size || submittedIds.toSet() != expectedMatchIds) {
            commit(state.copy(error = OrganizerError.IncompleteRoundResults))
            return
        }

        for (score in scores) {
            // Every score is checked before anything changes. The first failure commits only the
            // error and leaves the rounds as they were.
            if (!ScoreValidation.isNonNegative(score.pair1) || !ScoreValidation.isNonNegative(score.pair2)) {
                commit(state.copy(error = OrganizerError.NegativeScore))
                return
            }
        }

        val format = activeFormat(state)
        if (format.descriptor.requiresExplicitWinner) {
            for (score in scores) {
                // In explicit-winner formats, a score that isLevelScoreAllowed rejects passes only
                // when the state keeps level scores with a chosen winner and this score names one.
                if (!ScoreValidation.isLevelScoreAllowed(score.pair1, score.pair2, true) &&
                    !(state.keepsLevelScoreWithChosenWinner && score.winner != null)
                ) {
                    commit(state.copy(error = OrganizerError.LevelScoreRequiresWinner))
                    return
                }
            }
        }

        var updatedState = state.copy(
            rounds = state.rounds.replacing(
                forRound,
                state.rounds[forRound].withScores(scores, state.keepsLevelScoreWithChosenWinner),
            ),
            error = null,
        )

        // Standings are refreshed before the completion check and any next-round generation, since
        // both read them through the tournament context.
        val recalculated = computeStandings(updatedState, updatedState.rounds)
        updatedState = updatedState.copy(standings = recalculated)

        // Scoring the current round advances; editing a past one regenerates
        // the rounds after it.
        if (forRound == updatedState.currentRoundIndex) {
            updatedState = appendNextRoundIfNeeded(updatedState)
            val currentFormat = activeFormat(updatedState)
            val isComplete = currentFormat.isComplete(makeTournamentContext(updatedState))

            if (isComplete) {
                commit(persistRecord(updatedState.copy(
                    phase = TournamentPhase.FINISHED,
                    currentMasterPage = MasterPage.Standings,
                )))
            } else {
                val nextRoundIndex = updatedState.currentRoundIndex + 1
                val nextRound = updatedState.rounds.getOrNull(nextRoundIndex)
                // No next round exists here when a dynamic format could not deal one. The scores
                // are still committed and the page stays where it was.
                if (nextRound == null) {
                    commit(updatedState)
                } else {
                    val duration = nextRound.durationSeconds
                    commit(updatedState.copy(
                        phase = TournamentPhase.ROUND_READY,
                        currentMasterPage = MasterPage.Round(nextRoundIndex),
                        currentRoundIndex = nextRoundIndex,
                        timeRemaining = duration,
                    ))
                }
            }
        } else {
            // Correcting a finished tournament re-persists the record in place and does not
            // regenerate anything.
            if (updatedState.phase == TournamentPhase.FINISHED) {
                commit(persistRecord(updatedState.copy(currentMasterPage = MasterPage.Standings)))
                return
            }
            // Only the rounds after the edited one are rebuilt, and only if they have not started.
            // The edited round itself and everything before it keep their matches.
            val repaired = regenerateDependentRounds(updatedState, forRound)
            val freshNext = forRound + 1
            val page = when {
                // Example: editing round index 1 while index 4 is current opens ResultInput(2),
                // the first round whose deal may have changed.
                freshNext < repaired.currentRoundIndex -> MasterPage.ResultInput(freshNext)
                repaired.phase == TournamentPhase.RESULT_INPUT ->
                    MasterPage.ResultInput(repaired.currentRoundIndex)
                else -> MasterPage.Round(repaired.currentRoundIndex)
            }
            commit(repaired.copy(currentMasterPage = page))
        }
    }

    /** A recorded score changed the table, so regenerate the schedule after
     * it. Only dynamic formats deal from running standings; each following
     * round that hasn't started or been scored is rebuilt in place (its
     * duration kept), stopping at the first started or scored round or when
     * generation fails. Other formats are left unchanged. */
    private fun regenerateDependentRounds(state: OrganizerState, roundIndex: Int): OrganizerState {
        val format = activeFormat(state)
        if (format !is DynamicTournamentFormat) return state
        val rounds = state.rounds.toMutableList()
        var i = roundIndex + 1
        while (i in rounds.indices) {
            // A started or scored round has been played, so it and everything after it stay as
            // they are.
            if (rounds[i].startEpochMillis != null || rounds[i].isScored) break
            val generated = try {
                format.generateNextRound(
                    TournamentContext(
                        players = state.players,
                        completedRounds = rounds.take(i).filter { it.isScored },
                        standings = state.standings,
                        config = makeTournamentContext(state.copy(rounds = rounds)).config,
                        totalRounds = state.totalConfiguredRounds,
                    ),
                )
            } catch (_: Exception) {
                break // keep the rounds already scheduled
            }
            val stale = rounds[i]
            // The rebuilt round keeps its number and duration; only its matches change.
            rounds[i] = Round(
                number = stale.number,
                matches = generated.matches,
                durationSeconds = stale.durationSeconds,
            )
            i++
        }
        return state.copy(rounds = rounds)
    }

    public fun finishTournamentEarly(scores: List<MatchScore>) {
        val state = _state.value
        val round = state.currentRoundIndex
        if (round < 0 || round >= state.rounds.size) return
        val updatedRounds = state.rounds.replacing(
            round,
            state.rounds[round].withScores(scores, state.keepsLevelScoreWithChosenWinner),
        )
        val updatedState = state.copy(rounds = updatedRounds)
        val recalculated = computeStandings(updatedState, updatedState.rounds)
        val finished = updatedState.copy(standings = recalculated)
        cancelTimer()
        alerts.cancel()
        commit(persistRecord(finished.copy(
            phase = TournamentPhase.FINISHED,
            currentMasterPage = MasterPage.Standings,
            roundExpectedEndEpochMillis = null,
        )))
    }

    public fun addExtraRounds(count: Int = 1) {
        val state = _state.value
        // Only a finished tournament grows.
        if (state.phase != TournamentPhase.FINISHED) return
        if (state.players.isEmpty()) return

        // A round is already scheduled past the current one: open it.
        if (state.currentRoundIndex < state.rounds.size - 1) {
            val next = state.currentRoundIndex + 1
            val duration = state.rounds[next].durationSeconds
            commit(state.copy(
                phase = TournamentPhase.ROUND_READY,
                currentMasterPage = MasterPage.Round(next),
                currentRoundIndex = next,
                timeRemaining = duration,
            ))
            return
        }

        val appendedRounds: List<Round>
        val startRound = state.rounds.size
        // The new rounds reuse the last round's duration, or 600 s when there are no rounds.
        val duration = state.rounds.lastOrNull()?.durationSeconds ?: 600
        val config = TournamentConfig(
            playerNames = state.players.map { it.name },
            timePerRoundSeconds = duration,
            courtCount = state.courtCount,
            format = state.selectedFormat,
            kocPartnerMode = state.kocPartnerMode.takeIf { state.isKOCLadderFormat },
        )
        val format = activeFormat(state)

        when (format) {
            is StaticTournamentFormat -> {
                val context = TournamentContext(
                    players = state.players,
                    completedRounds = emptyList(),
                    standings = state.standings,
                    config = config,
                    totalRounds = state.rounds.size + count,
                )
                val all: List<Round>
                try {
                    all = format.generateAllRounds(context)
                } catch (_: Exception) {
                    return
                }
                // A schedule no longer than the current one means nothing could be added.
                if (all.size <= state.rounds.size) return
                appendedRounds = all.takeLast(count)
            }
            is DynamicTournamentFormat -> {
                val context = TournamentContext(
                    players = state.players,
                    completedRounds = state.rounds.filter { it.isScored },
                    standings = state.standings,
                    config = config,
                    totalRounds = state.rounds.size + count,
                )
                appendedRounds = try {
                    // Dynamic formats add one round whatever `count` is, since each deal depends
                    // on the standings.
                    listOf(format.generateNextRound(context))
                } catch (_: Exception) {
                    return
                }
            }
            else -> return
        }

        // Numbers continue the existing sequence. Example: after 6 rounds, the next one is round
        // 7.
        val numbered = appendedRounds.mapIndexed { offset, generated ->
            Round(
                number = startRound + offset + 1,
                matches = generated.matches,
                durationSeconds = generated.durationSeconds,
            )
        }

        val nextRounds = state.rounds + numbered

        commit(state.copy(
            phase = TournamentPhase.ROUND_READY,
            currentMasterPage = MasterPage.Round(startRound),
            rounds = nextRounds,
            currentRoundIndex = startRound,
            timeRemaining = duration,
            totalConfiguredRounds = nextRounds.size,
        ))
    }

    // MARK: - Replay / continue

    public fun replayFromRecord(record: TournamentRecord) {
        cancelTimer()
        alerts.cancel()
        // selectFormat resets the tiebreak order, champion rule and partner mode from preferences,
        // and may fall back to Americano. The partner mode is then restored from the record only
        // for King of the Court.
        selectFormat(record.format)
        val replayedPartnerMode = if (_state.value.selectedFormat == TournamentFormatID.KING_OF_THE_COURT) {
            record.configuration?.kocPartnerMode
        } else null

        val replayedState = withStoredTitle(_state.value, record.title)
        val configured = replayedPartnerMode?.let { replayedState.copy(kocPartnerMode = it) } ?: replayedState
        val entrants = RecordEntrants.players(record)
        commit(configured.copy(
            phase = TournamentPhase.PLAYER_LIST,
            currentMasterPage = MasterPage.PlayerList,
            pendingPlayerNames = entrants.map { it.name },
            pendingPlayerInputs = entrants.map {
                PlayerInput(name = it.name, personID = it.personID, gender = it.gender, club = it.club)
            },
            players = emptyList(),
            rounds = emptyList(),
            currentRoundIndex = 0,
            standings = emptyList(),
            timeRemaining = 0,
            error = null,
            activeOccurrenceID = null,
            playoffBracket = null,
        ))
    }

    public fun continueFromRecord(record: TournamentRecord) {
        cancelTimer()
        alerts.cancel()
        val partial = withoutKOCSession(_state.value)
        val entrants = RecordEntrants.players(record)
        // currentRoundIndex is set one past the last round, so addExtraRounds below generates a
        // new round rather than opening an existing one.
        var configured = partial.copy(
            players = entrants,
            rounds = record.rounds,
            currentRoundIndex = record.rounds.size,
            standings = record.standings,
            selectedFormat = record.format,
            totalConfiguredRounds = record.rounds.size,
        )
        // Settings the snapshot omits keep the values currently in state.
        record.configuration?.let { snapshot ->
            snapshot.standingsTiebreakOrder?.let { configured = configured.copy(standingsTiebreakOrder = it) }
            snapshot.kocChampionRule?.let { configured = configured.copy(kocChampionRule = it) }
            // The partner mode is copied even when the snapshot holds null, which clears any
            // current mode.
            configured = configured.copy(kocPartnerMode = snapshot.kocPartnerMode)
        }
        val continuedTitle = TournamentTitle.clamped(record.title)
        // Record identity and revision continue (the record rewrites in place
        // in history); the saved playoff bracket carries over too.
        commit(withStoredTitle(configured, continuedTitle).copy(
            phase = TournamentPhase.FINISHED,
            error = null,
            activeRecordID = record.id,
            activePlayedAtEpochMillis = record.dateEpochMillis,
            activeRecordRevision = record.sourceRevision,
            activeOccurrenceID = record.occurrenceID,
            playoffBracket = record.playoff,
        ))
        // Add the first extra round immediately, landing on ready.
        addExtraRounds(1)
    }

    // MARK: - Playoffs

    /** Build a bracket seeded from the final standings and persist it on the
     * finished record. */
    public fun startPlayoffs(
        format: PlayoffFormat,
        pairing: PlayoffPairingStrategy,
    ) {
        val state = _state.value
        if (state.phase != TournamentPhase.FINISHED) return
        if (!state.availablePlayoffFormats.contains(format)) return
        commit(
            persistRecord(
                state.copy(
                    playoffBracket = PlayoffBracketBuilder.makeBracket(
                        state.standings,
                        format,
                        pairing,
                    ),
                ),
            ),
        )
    }

    /** Record a bracket-match score and persist the bracket. No-op when
     * there's no active bracket. */
    public fun submitPlayoffResult(matchId: String, score1: Int, score2: Int) {
        val state = _state.value
        val bracket = state.playoffBracket ?: return
        val submission = bracket.submitResult(matchId, score1, score2)
        commit(persistRecord(state.copy(playoffBracket = submission)))
    }

    // MARK: - King of the Court live session

    /** A court's match is final: record it, refresh the standings and let
     * `KOCCourts` update the courts and queue — all in one commit. */
    public fun submitKOCMatchResult(courtIndex: Int, winnerSide: CourtSide, score1: Int, score2: Int) {
        val state = _state.value
        if (state.phase != TournamentPhase.SESSION_ACTIVE) return
        if (courtIndex < 0 || courtIndex >= state.kocSessionCourts.size) return
        if (!ScoreValidation.isNonNegative(score1) || !ScoreValidation.isNonNegative(score2)) {
            commit(state.copy(error = OrganizerError.NegativeScore))
            return
        }
        val court = state.kocSessionCourts[courtIndex]

        val match = Match(
            pair1 = court.pair1,
            pair2 = court.pair2,
            scoresPair1 = score1,
            scoresPair2 = score2,
        )
        // The match is recorded before the standings are totalled, so the new result counts.
        val recorded = state.copy(kocCompletedMatches = state.kocCompletedMatches + match)
        // One synthetic round carries the whole session's matches for the
        // standings formula.
        val standings = computeStandings(recorded, listOf(kocSyntheticRound(recorded)))
        val afterResult = recorded.copy(standings = standings)
        val format = activeFormat(afterResult)
        if (format is SessionBasedTournamentFormat) {
            // The court and queue rotation lands in the same commit as the result, so autosave
            // sees a single change.
            commit(KOCCourts.registerQueueResult(afterResult, format, courtIndex, winnerSide, score1, score2))
        } else {
            commit(afterResult)
        }
    }

    /** Resume a paused King of the Court session. */
    public fun resumeKOCSession() {
        val state = _state.value
        if (state.phase != TournamentPhase.SESSION_PAUSED) return
        // A session with no time left is not resumed.
        if (state.timeRemaining <= 0) return
        cancelTimer()
        val endsAt = clock() + state.timeRemaining * 1000L
        commit(state.copy(
            phase = TournamentPhase.SESSION_ACTIVE,
            roundExpectedEndEpochMillis = endsAt,
        ))
        restartTimerTask()
    }

    /** End the King of the Court session early; the played results persist
     * as the finished record. */
    public fun finishKOCSessionEarly() {
        val state = _state.value
        if (state.phase != TournamentPhase.SESSION_ACTIVE &&
            state.phase != TournamentPhase.SESSION_PAUSED
        ) return
        cancelTimer()
        alerts.cancel()
        // Ending a session early still plays the round-end sound.
        alerts.playRoundEnd()
        commitKOCSession(state.copy(roundExpectedEndEpochMillis = null))
    }

    private fun startKOCQueueSession() {
        val state = _state.value
        val count = KOCCourts.courtCount(state.selectedFormat, state.players.size, state.courtCount)
        val layout = KOCCourts.initialCourts(state.players, count)
        // The session runs against one endpoint built from the time set at startTournament.
        val endsAt = clock() + state.timeRemaining * 1000L
        commit(state.copy(
            phase = TournamentPhase.SESSION_ACTIVE,
            currentMasterPage = MasterPage.Session,
            roundExpectedEndEpochMillis = endsAt,
            kocSessionCourtCount = count,
            kocSessionCourts = layout.courts,
            kocSessionQueue = layout.queue,
            kocCompletedMatches = emptyList(),
            kocLastCourt1Winner = null,
        ))
        restartTimerTask()
    }

    /** Finalize a King of the Court session: wrap the played matches in one
     * synthetic round, total the standings, and persist the finished record. */
    private fun commitKOCSession(state: OrganizerState) {
        val synthetic = kocSyntheticRound(state)
        val standings = computeStandings(state, listOf(synthetic))
        val finished = persistRecord(
            state.copy(rounds = listOf(synthetic), standings = standings),
        ).copy(phase = TournamentPhase.FINISHED, currentMasterPage = MasterPage.Standings)
        commit(finished)
    }

    /** One synthetic round carries every match the session played, for the
     * standings formula. */
    private fun kocSyntheticRound(s: OrganizerState): Round =
        Round(number = 1, matches = s.kocCompletedMatches, durationSeconds = 0)

    /** The state without any King of the Court live session. */
    private fun withoutKOCSession(s: OrganizerState): OrganizerState = s.copy(
        kocSessionCourtCount = 0,
        kocSessionCourts = emptyList(),
        kocSessionQueue = emptyList(),
        kocCompletedMatches = emptyList(),
        kocLastCourt1Winner = null,
    )

    /** Full reset back to a fresh home state. */
    public fun reset() {
        activeSessionStore.clear()
        cancelTimer()
        alerts.cancel()
        val current = _state.value
        // Clearing the title also writes an empty title document.
        val fresh = withStoredTitle(current, "")
        // Settings survive a reset.
        commit(OrganizerState(
            appIsActive = fresh.appIsActive,
            standingsTiebreakOrder = fresh.standingsTiebreakOrder,
            kocChampionRule = fresh.kocChampionRule,
            kocPartnerMode = fresh.kocPartnerMode,
            storedTitle = fresh.storedTitle,
            // The record identity and revision carry over.
            activeRecordID = fresh.activeRecordID,
            activePlayedAtEpochMillis = fresh.activePlayedAtEpochMillis,
            activeRecordRevision = fresh.activeRecordRevision,
        ))
    }

    // MARK: - Autosave

    /** The autosave-relevant projection of the state — the ticking countdown
     * and the activity flag are left out so the timer doesn't rewrite storage
     * every second. */
    private fun autosaveInputs(s: OrganizerState): List<Any?> = listOf(
        s.phase, s.currentMasterPage, s.currentRoundIndex, s.rounds, s.standings,
        s.players, s.selectedFormat, s.playoffBracket, s.pendingPlayerInputs,
        s.totalConfiguredRounds, s.roundExpectedEndEpochMillis, s.standingsTiebreakOrder,
        s.kocChampionRule, s.kocPartnerMode, s.activeOccurrenceID,
        s.activeRecordRevision, s.courtCount, s.openingDrawSeed,
        s.kocSessionCourtCount, s.kocSessionCourts, s.kocSessionQueue,
        s.kocCompletedMatches, s.kocLastCourt1Winner,
        s.storedTitle,
    )

    public fun saveActiveSession() {
        val s = _state.value
        // A finished tournament lives in history or as the guest result, so no active session is
        // kept for it or for home.
        if (s.phase == TournamentPhase.HOME || s.phase == TournamentPhase.FINISHED) {
            activeSessionStore.clear()
        } else {
            activeSessionStore.save(ActiveSessionSnapshot.from(s, tournamentTitle(s)))
        }
    }

    private fun restoreActiveSession(): OrganizerState? {
        val stored = activeSessionStore.load() ?: return null
        // The snapshot restores against the current time and may yield nothing, in which case a
        // fresh state is used.
        val s = ActiveSessionSnapshot.restore(stored, clock()) ?: return null
        // A restored home state still comes back, but its stored session is cleared.
        if (s.phase == TournamentPhase.HOME) activeSessionStore.clear()
        // Keep the stored title document in step with the restored session.
        documents.write(TITLE_KEY, s.storedTitle)
        return s
    }

    /** The single state write-gate: every mutation lands here, and a change
     * in the autosave projection writes the active session. */
    private fun commit(next: OrganizerState) {
        val previous = _state.value
        // The new state is published before saving, because saveActiveSession reads the current
        // value rather than `next`.
        _state.value = next
        // Only a change in the autosave projection writes storage. The once-a-second countdown and
        // the activity flag leave it unchanged, so ticking never rewrites the saved session, but a
        // new endpoint does.
        if (autosaveInputs(previous) != autosaveInputs(next)) saveActiveSession()
    }

    /** Inline transform through the gate. */
    private fun mutate(body: (OrganizerState) -> OrganizerState) {
        commit(body(_state.value))
    }

    /** Write the sticky title document and mirror it into state. */
    private fun withStoredTitle(s: OrganizerState, raw: String): OrganizerState {
        // This helper also writes the title document, so every caller persists the title as a side
        // effect.
        documents.write(TITLE_KEY, raw)
        return s.copy(storedTitle = raw)
    }

    private fun tournamentTitle(s: OrganizerState): String {
        val stored = s.storedTitle
        // An unnamed draft or a one-off automatic name is re-rendered off the
        // naming date in the current dialect; any other stored name sticks
        // verbatim.
        return if (TournamentTitle.isDefault(stored) || RetaName.automaticKind(stored) == RetaName.Kind.ONCE) {
            RetaName.name(namingDate(s), false, dialect())
        } else {
            stored
        }
    }

    private fun tournamentRetaName(s: OrganizerState): RetaName.Display =
        RetaName.record(tournamentTitle(s), namingDate(s), dialect())

    private fun namingDate(s: OrganizerState): Long =
        when (s.phase) {
            // During setup, the name follows today's date. From the start onward, it follows the
            // date stamped at start.
            TournamentPhase.HOME, TournamentPhase.PLAYER_LIST, TournamentPhase.CONFIG -> clock()
            else -> s.activePlayedAtEpochMillis // stamped when the tournament started
        }

    // MARK: - Engine wiring

    /** The engine format for the current selection. */
    private fun activeFormat(s: OrganizerState): TournamentFormat =
        TournamentFormatRegistry.format(s.selectedFormat, collator)

    private fun makeTournamentContext(s: OrganizerState, totalRounds: Int? = null): TournamentContext =
        TournamentContext(
            players = s.players,
            completedRounds = s.rounds.filter { it.isScored },
            standings = s.standings,
            config = TournamentConfig(
                playerNames = s.players.map { it.name },
                timePerRoundSeconds = s.rounds.firstOrNull()?.durationSeconds ?: s.timeRemaining,
                courtCount = s.courtCount,
                format = s.selectedFormat,
                kocPartnerMode = s.kocPartnerMode.takeIf { s.isKOCLadderFormat },
            ),
            totalRounds = totalRounds ?: s.totalConfiguredRounds,
        )

    /** Fixed King of the Court pairs stay adjacent and rank as whole pairs;
     * formats without fixed pairs sort by the configured tiebreak order. */
    private fun computeStandings(s: OrganizerState, rounds: List<Round>): List<Standing> {
        val format = activeFormat(s)
        val raw = format.calculateStandings(rounds, s.players)
        // Fixed King of the Court pairs rank as whole pairs. Other fixed-pair formats keep the
        // engine's order, and the rest sort by the tiebreak order.
        if (s.usesFixedKOCPairs) {
            return groupedByPairs(raw, s.players, s.standingsTiebreakOrder, collator)
        }
        if (!format.descriptor.hasFixedPairs) {
            return raw.sortedWith(s.standingsTiebreakOrder.comparator(collator))
        }
        return raw
    }

    /** Deal the next dynamic round right after the current one if the
     * tournament continues. Static formats were generated up front. */
    private fun appendNextRoundIfNeeded(s: OrganizerState): OrganizerState {
        // A round is already scheduled after the current one, either generated up front or
        // repaired, so nothing is dealt.
        if (s.rounds.size > s.currentRoundIndex + 1) return s
        val format = activeFormat(s)
        if (format.isComplete(makeTournamentContext(s))) return s
        // Non-dynamic formats and failed generation both leave the state unchanged.
        val nextRound = (format as? DynamicTournamentFormat)?.let {
            try {
                it.generateNextRound(makeTournamentContext(s))
            } catch (_: Exception) {
                return s
            }
        } ?: return s
        return s.copy(rounds = s.rounds + nextRound)
    }

    /** Upsert the active tournament into history. Repeat persists collapse
     * into one entry by stable id, so a correction edits the saved record in
     * place. When history isn't kept, the record is held as the unsaved guest
     * result instead. */
    private fun persistRecord(s: OrganizerState): OrganizerState {
        val name = tournamentTitle(s)
        // The revision is bumped on every persist; the record never carries
        // a revision below 1.
        val revision = s.activeRecordRevision + 1
        val snapshot = TournamentConfigurationSnapshot(
            configuredRoundCount = s.totalConfiguredRounds,
            roundDurationSeconds = s.rounds.firstOrNull()?.durationSeconds ?: s.timeRemaining,
            standingsTiebreakOrder = s.standingsTiebreakOrder.takeUnless { s.formatDescriptor.hasFixedPairs },
            mexicanoPairingMode = MexicanoPairingMode.RANK1_AND4.takeIf { s.selectedFormat == TournamentFormatID.MEXICANO },
            kocChampionRule = s.kocChampionRule.takeIf { s.isKOCLadderFormat },
            kocPartnerMode = s.kocPartnerMode.takeIf { s.isKOCLadderFormat },
            courtCount = s.courtCount,
            openingDrawSeed = s.openingDrawSeed,
        )

        val draft = TournamentRecord(
            id = s.activeRecordID,
            dateEpochMillis = s.activePlayedAtEpochMillis,
            updatedAtEpochMillis = clock(),
            sourceRevision = max(1, revision),
            title = name,
            standings = s.standings,
            rounds = s.rounds,
            format = s.selectedFormat,
            configuration = snapshot,
            playoff = s.playoffBracket,
            occurrenceID = s.activeOccurrenceID,
            championIDs = if (s.isKOCFormat) {
                // Winner IDs are stored only for King of the Court formats. An empty list is
                // stored as null.
                winners(s).flatMap { listOfNotNull(it.player.id, it.partner?.id) }.takeIf { it.isNotEmpty() }
            } else {
                null
            },
        )
        if (!keepsHistory()) {
            // Without history, the revision is still bumped and the record is held as the guest
            // result for a later save.
            return s.copy(activeRecordRevision = revision, unsavedGuestRecord = draft)
        }
        // Upserting by the stable record ID means repeat persists replace one history entry rather
        // than adding entries.
        history.upsert(draft)
        return s.copy(activeRecordRevision = revision, unsavedGuestRecord = null)
    }

    // MARK: - 1s wall-clock tick

    private fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /** Re-derive the countdown every second from the
     * `roundExpectedEndEpochMillis` endpoint until it reaches zero. */
    private fun restartTimerTask() {
        timerJob?.cancel()
        timerJob = scope.launch {
            // The first tick waits a full second. The caller has already set timeRemaining for the
            // moment of starting.
            delay(1000)
            while (true) {
                // A cleared endpoint (pause, expiry, finish) ends the loop at its next pass, so
                // pausing needs no extra signal here.
                val end = _state.value.roundExpectedEndEpochMillis ?: return@launch
                val remaining = secondsRemaining(end, clock())
                if (remaining <= 0) {
                    commit(_state.value.copy(timeRemaining = 0))
                    // The round-end sound plays only when expiry is seen while the app is active.
                    // A round that expired in the background ends silently.
                    roundTimeExpired(fresh = _state.value.appIsActive)
                    return@launch
                }
                commit(_state.value.copy(timeRemaining = remaining))
                delay(1000)
            }
        }
    }

    /** Ends the timed round or session once its endpoint is reached. `fresh`
     * controls only the round-end sound. */
    private fun roundTimeExpired(fresh: Boolean) {
        // This only drops the reference. Callers outside the tick cancel the job first, and inside
        // the tick the loop returns right after this call.
        timerJob = null
        alerts.cancel()
        alerts.clearDelivered()
        if (fresh) alerts.playRoundEnd()
        val s = _state.value.copy(timeRemaining = 0, roundExpectedEndEpochMillis = null)
        // A timed session ends as a whole, with the matches it has played.
        if (s.phase == TournamentPhase.SESSION_ACTIVE) {
            // A timed King of the Court session ends with its played results.
            commitKOCSession(s)
            return
        }
        val round = s.currentRoundIndex
        val current = s.rounds.getOrNull(round)
        val stamped = if (current == null) s.rounds
        else s.rounds.replacing(round, current.copy(endEpochMillis = clock()))
        commit(s.copy(
            phase = TournamentPhase.RESULT_INPUT,
            currentMasterPage = MasterPage.ResultInput(round),
            rounds = stamped,
        ))
    }

    private fun scheduleRoundEndAlert(secondsFromNow: Int, roundNumber: Int, totalRounds: Int) {
        // Cancelling first keeps at most one round-end alert pending.
        alerts.cancel()
        alerts.schedule(secondsFromNow, roundNumber, totalRounds)
    }

    public companion object {
        /** Document key for the last used format. */
        public const val LAST_FORMAT_KEY: String = "lastUsedFormat"

        /** Document key for the sticky tournament title. */
        public const val TITLE_KEY: String = "tournamentTitle"

        /** Pure: the opening-round entrant lineup — in order, or shuffled from
         * the draw seed for the formats that draw their opening round. Fixed
         * pairs (King of the Court pairs or a fixed-pair format) are shuffled
         * as whole pairs. */
        public fun drawnEntrants(
            players: List<Player>,
            format: TournamentFormatID,
            fixedKOCPairs: Boolean,
            seed: ULong?,
        ): List<Player> {
            if (seed == null || !drawsOpeningRound(format)) return players
            val draw = SeededDraw(seed)
            // Only formats without any fixed pairing shuffle individual players.
            return if (!fixedKOCPairs && !TournamentFormatRegistry.descriptor(format).hasFixedPairs) {
                draw.shuffled(players)
            } else {
                // Pairs are consecutive players (0,1), (2,3) and so on, and are shuffled as units
                // so partners stay together. With an odd count, the last player is shuffled as a
                // one-player unit.
                draw.shuffled(players.chunked(2)).flatten()
            }
        }

        private val drawnFormats = setOf(
            TournamentFormatID.MEXICANO,
            TournamentFormatID.MIXICANO,
            TournamentFormatID.TEAM_MEXICANO,
            TournamentFormatID.BEAT_THE_BOX,
            TournamentFormatID.MONRAD,
            TournamentFormatID.KING_OF_THE_COURT,
        )

        /** Whether a format shuffles its opening round at generation and
         * therefore needs a draw seed. */
        public fun drawsOpeningRound(format: TournamentFormatID): Boolean =
            format in drawnFormats

        /** Whole seconds remaining until an absolute expiry, rounded half away
         * from zero. */
        public fun secondsRemaining(until: Long, now: Long): Int {
            // Example: 2499 ms left gives 2.499 s and rounds to 2; 2500 ms rounds to 3; -1500 ms
            // rounds to -2. Under 500 ms left rounds to 0, which callers treat as already expired.
            val seconds = (until - now) / 1000.0
            val rounded = if (seconds >= 0) floor(seconds + 0.5) else -floor(-seconds + 0.5)
            return rounded.toInt()
        }

        /** Pure: group-by-pairs ordering. Consecutive players form pairs; pairs
         * sort as whole units by the configured criteria on each pair's first
         * standing, falling back to a name key for ties, then each pair's
         * members follow in sequence. Players with no standing are skipped. */
        public fun groupedByPairs(
            standings: List<Standing>,
            players: List<Player>,
            order: StandingsTiebreakOrder,
            collator: NameCollator = NameCollator.default,
        ): List<Standing> {
            val byPlayerID = standings.associateBy { it.player.id }
            // Pairs come from player order, not standings order. A player without a standing drops
            // out of its pair, and a pair with no standings at all is removed.
            val pairs = players.chunked(2)
                .map { pair -> pair.mapNotNull { byPlayerID[it.id] } }
                .filter { it.isNotEmpty() }
            val groupedPairs = pairs.sortedWith(Comparator { lhsPair, rhsPair ->
                val lhs = lhsPair.first()
                val rhs = rhsPair.first()
                for (criterion in order.criteria) {
                    val lv = criterion.value(lhs)
                    val rv = criterion.value(rhs)
                    // Compared right-to-left so higher values come first. The first criterion that
                    // differs decides.
                    if (lv != rv) return@Comparator rv.compareTo(lv)
                }
                // On a full tie, the pairs order by their members' names sorted with the collator
                // and joined by a space. This gives the same order on every run.
                standardCompare(collator, pairIdentifier(collator, lhsPair), pairIdentifier(collator, rhsPair))
            })
            return groupedPairs.flatten()
        }

        /** The canonical identifier for a pair, used to break ties stably. */
        private fun pairIdentifier(collator: NameCollator, pair: List<Standing>): String =
            pair.map { it.player.name }.sortedWith { lhs, rhs -> standardCompare(collator, lhs, rhs) }.joinToString(" ")

        /** Canonical standard comparison of two names. */
        private fun standardCompare(collator: NameCollator, lhs: String, rhs: String): Int {
            return collator.standardCompare(lhs, rhs)
        }

        private fun fixedKOCPartner(player: Player, players: List<Player>): Player? {
            val index = players.indexOfFirst { it.id == player.id }.takeIf { it >= 0 } ?: return null
            // Seats pair even with odd: index 4 partners 5, index 5 partners 4. The last player of
            // an odd list gets null.
            val partnerIndex = if (index % 2 == 0) index + 1 else index - 1
            return players.getOrNull(partnerIndex)
        }
    }
}
