package com.tellarex.core.live

import com.tellarex.core.auth.AuthStore
import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.uuidParam
import com.tellarex.engine.Player
import com.tellarex.watchlink.LiveTimer
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// ── The publisher ─────────────────────────────────────────────────────────────

/**
 * Keeps one occurrence's live state current while the organizer works: builds
 * a snapshot from session state every [tickInterval] and posts it only when
 * the rules below say it's worth sending.
 *
 * - **Throttling.** Capture ticks coalesce: changes inside the current
 *   capture burst have to be 3 s old and at least 1 s after the last publish.
 * - **Keepalive.** An unchanged ROUND_ACTIVE/ROUND_PAUSED snapshot
 *   still posts every 10 s.
 * - **Saved-result hold.** While on ROUND_READY for a round that was
 *   just scored, the saved results stay on screen for 8 s as a synthetic
 *   RESULT_SAVED step.
 * - **Versions.** Monotonic per occurrence, persisted under
 *   `live.lastVersion.<occurrenceId>`.
 */
class LiveFollowingPublisher(
    private val source: LiveOrganizerSource,
    val occurrenceId: String?,
    private val client: LiveFollowingClient,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    private val connectivity: ConnectivityProvider? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val tickInterval: Duration = Duration.ofSeconds(1),
    private val automaticTicks: Boolean = true,
    authStore: AuthStore? = null,
    /** Server-side timer, if any. When it belongs to the current round, its
     *  view wins for `endsAt` / `pausedRemainingSeconds` over the local clock.
     *  Default: none (pure local clock). */
    private val serverTimer: () -> LiveTimer? = { null },
    /** Current server time (epoch ms). Default: none. */
    private val serverNow: () -> Long? = { null },
) {
    private val mutableState = MutableStateFlow(
        LivePublisherState(
            if (occurrenceId == null) LivePublishState.NotLinked else LivePublishState.Idle,
            null, null, null,
        ),
    )
    /** Where this publisher stands — drives the live-section header. */
    val state: StateFlow<LivePublisherState> = mutableState.asStateFlow()

    // Scheduling state.
    private var isRunning = false
    private var tickJob: Job? = null
    private var lastSentBody: LiveSnapshotBody? = null
    private var pendingBody: LiveSnapshotBody? = null
    private var pendingSince: Instant? = null
    private var pendingIsImmediate = false
    private var lastAttemptAt: Instant? = null
    private var nextAttemptAt: Instant? = null
    private var failureCount = 0

    // Saved-result hold.
    private var heldResultRoundIndex: Int? = null
    private var heldResultUntil: Instant? = null

    private var provisionalCapture: Map<String, LiveCaptureScore> = emptyMap()
    private var publishedTournamentId: String? = null

    init {
        // An account change stops publishing.
        authStore?.let {
            scope.launch { it.accountChanges.collect { stop() } }
        }
    }

    /** Without an occurrence this only marks the state as not linked. */
    fun start() {
        if (occurrenceId == null) {
            setState(LivePublishState.NotLinked)
            return
        }
        if (isRunning) return
        isRunning = true
        if (state.value.state == LivePublishState.NotLinked) setState(LivePublishState.Idle)
        if (!automaticTicks) {
            // Controlled-tick mode: the caller drives ticks explicitly.
            return
        }
        tickJob = scope.launch {
            while (isActive) {
                tick()
                delay(tickInterval.toMillis())
            }
        }
    }

    /** Stops ticking and drops any pending send. */
    fun stop() {
        isRunning = false
        tickJob?.cancel()
        tickJob = null
        pendingBody = null
        pendingSince = null
        pendingIsImmediate = false
        nextAttemptAt = null
    }

    // Provisional scores fill in match scores the source has not saved yet.

    /** Replace the provisional scores (keyed by match id). */
    fun updateProvisionalCapture(scores: Map<String, LiveCaptureScore>) {
        provisionalCapture = scores
    }

    /** Clear the provisional scores. */
    fun clearProvisionalCapture() {
        provisionalCapture = emptyMap()
    }

    /** Switches the snapshot to PUBLISHED for the given tournament. */
    fun markPublishedResult(tournamentId: String) {
        publishedTournamentId = uuidParam(tournamentId)
    }

    // ── The tick ──────────────────────────────────────────────────────────────

    /** One pass: build, decide, send. */
    suspend fun tick() {
        // Without an occurrence there is nothing to publish, and none
        // of the state may move.
        val occurrenceId = occurrenceId ?: return
        if (!isRunning) return
        val now = clock.instant()

        val body = makeBody()
        if (body != null) {
            val withHold = savedResultFirst(body, now)
            enqueueIfNeeded(withHold ?: body, now)
        }

        val pending = pendingBody ?: return
        val firstSeen = pendingSince ?: return
        // Explicit backoff is a hard limit even for immediate changes.
        nextAttemptAt?.let { if (now < it) return }
        if (!pendingIsImmediate && Duration.between(firstSeen, now) < CAPTURE_COALESCING) return
        lastAttemptAt?.let {
            if (Duration.between(it, now) < MINIMUM_SPACING) return
        }
        // Offline: don't attempt the send, but keep the pending body; it
        // goes out on a later tick (its version is assigned at send time).
        if (connectivity?.isConnected?.value == false) {
            setState(LivePublishState.Offline)
            return
        }
        send(pending, occurrenceId, now)
    }

    /** Keep the pending body fresh (newest content wins even without a send). */
    private fun enqueueIfNeeded(body: LiveSnapshotBody, now: Instant) {
        val last = lastSentBody
        if (last == null) {
            pendingBody = body; pendingSince = pendingSince ?: now; pendingIsImmediate = true
            return
        }
        if (body != last) {
            val structuralChange =
                body.structuralKey != last.structuralKey || body.standings != last.standings
            if (pendingBody == null) pendingSince = now
            pendingBody = body
            if (structuralChange) pendingIsImmediate = true
            return
        }
        // Back to the last-sent content: an older pending edit is obsolete.
        if (pendingBody != null && pendingBody != body) {
            pendingBody = null; pendingSince = null; pendingIsImmediate = false
        }
        // Unchanged state: ROUND_ACTIVE/ROUND_PAUSED republish as heartbeat.
        if (body.phase == LivePhase.ROUND_ACTIVE || body.phase == LivePhase.ROUND_PAUSED) {
            val sent = lastAttemptAt
            if (sent != null && Duration.between(sent, now) >= HEARTBEAT_INTERVAL) {
                if (pendingBody == null) pendingSince = now
                pendingBody = body
                pendingIsImmediate = true
            }
        }
    }

    // ── Send + error handling ─────────────────────────────────────────────────

    private suspend fun send(body: LiveSnapshotBody, occurrenceId: String, now: Instant) {
        val version = nextVersion(occurrenceId)
        val snapshot = body.snapshot(uuidParam(occurrenceId), version, now)
        lastAttemptAt = now
        setState(LivePublishState.Publishing)
        try {
            val published = client.publish(snapshot)
            val stored = published.snapshot
            // Adopt the stored version when it is newer than the local high-water.
            adoptVersionIfNewer(stored.version, occurrenceId)
            lastSentBody = body
            pendingBody = null; pendingSince = null; pendingIsImmediate = false
            nextAttemptAt = null; failureCount = 0
            mutableState.update {
                it.copy(LivePublishState.Published(stored.version, now), it.lastError, stored.version, now)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFailure(e, now)
        }
    }

    private fun handleFailure(error: Exception, now: Instant) {
        val offline = connectivity?.isConnected?.let { !it.value } ?: false
        val message = OnePadelUserFacingError.message(error, offline)
        when (error) {
            is LiveFollowingError -> {
                // Frozen: publishing stops, local play goes on.
                mutableState.update { it.copy(state = LivePublishState.Error(message), lastError = message) }
                stop()
            }
            // Auth isn't configured: stop and go back to idle.
            is AuthServiceError.NotConfigured -> {
                stop()
                setState(LivePublishState.Idle)
            }
            // The backend feature isn't deployed: record the message, stop and go idle.
            is SocialSyncError.FeatureNotDeployed -> {
                mutableState.update { it.copy(lastError = message) }
                stop()
                setState(LivePublishState.Idle)
            }
            else -> {
                // Transient: back off and retry. When offline, the tick
                // does not even attempt until reconnect.
                val step = failureCount
                failureCount += 1
                nextAttemptAt = now.plus(BACKOFF[minOf(step, BACKOFF.size - 1)])
                val shown: LivePublishState = if (offline) LivePublishState.Offline
                else LivePublishState.Error(message)
                mutableState.update { it.copy(state = shown, lastError = message) }
            }
        }
    }

    private fun setState(value: LivePublishState) {
        mutableState.update { it.copy(state = value) }
    }

    // ── Saved-result hold ────────────────────────────────────────────────────

    private fun savedResultFirst(body: LiveSnapshotBody, now: Instant): LiveSnapshotBody? {
        // Between rounds, a scored non-KOC round stays visible as saved
        // results for a short while.
        if (body.phase != LivePhase.ROUND_READY || source.isKOCSession) return null
        val index = source.currentRoundIndex - 1
        if (index < 0) return null
        val round = source.round(index) ?: return null
        if (!round.isScored) return null

        val heldIndex = heldResultRoundIndex
        if (heldIndex == null || heldIndex != index) {
            // The saved result of this round already went out: no hold.
            val last = lastSentBody
            if (last?.phase == LivePhase.RESULT_SAVED && last.round?.index == index) return null
            // A newly scored round receives a fresh hold even if a previous
            // round's hold already expired.
            heldResultRoundIndex = index
            heldResultUntil = now.plus(SAVED_RESULT_HOLD)
        }

        val holdUntil = heldResultUntil ?: return null
        if (now >= holdUntil) {
            return null
        }
        return LiveSnapshotBody(
            phase = LivePhase.RESULT_SAVED,
            tournament = body.tournament,
            round = makeRound(LivePhase.RESULT_SAVED, index),
            standings = makeStandings(LivePhase.RESULT_SAVED),
            publishedTournamentId = null,
        )
    }

    // ── Versions ─────────────────────────────────────────────────────────────

    private fun versionKey(occurrenceId: String) =
        "live.lastVersion.${uuidParam(occurrenceId)}"

    private fun nextVersion(occurrenceId: String): Int {
        val next = maxOf(0, prefs.getInt(versionKey(occurrenceId))) + 1
        prefs.putInt(versionKey(occurrenceId), next)
        return next
    }

    /** Stores the version the backend returned if it is newer than the stored one. */
    private fun adoptVersionIfNewer(version: Int, occurrenceId: String) {
        if (version > prefs.getInt(versionKey(occurrenceId))) {
            prefs.putInt(versionKey(occurrenceId), version)
        }
    }

    // ── Body building ─────────────────────────────────────────────────────────

    /** Snapshot body for the organizer's current state; null on phases
     *  that publish nothing (home, player list, config). */
    fun makeBody(): LiveSnapshotBody? {
        val phase = livePhase() ?: return null
        return LiveSnapshotBody(
            phase = phase,
            tournament = LiveTournamentInfo(
                id = uuidParam(source.activeTournamentId),
                title = source.tournamentName,
                format = source.formatRawValue,
                roundCount = source.totalRounds,
            ),
            round = makeRound(phase),
            standings = makeStandings(phase),
            publishedTournamentId = if (phase == LivePhase.PUBLISHED) publishedTournamentId else null,
        )
    }

    private fun livePhase(): LivePhase? {
        if (publishedTournamentId != null) return LivePhase.PUBLISHED
        return when (source.phase) {
            OrganizerPhase.HOME, OrganizerPhase.PLAYER_LIST, OrganizerPhase.CONFIG -> null
            OrganizerPhase.ROUND_READY -> LivePhase.ROUND_READY
            OrganizerPhase.ROUND_ACTIVE, OrganizerPhase.SESSION_ACTIVE -> LivePhase.ROUND_ACTIVE
            OrganizerPhase.ROUND_PAUSED, OrganizerPhase.SESSION_PAUSED -> LivePhase.ROUND_PAUSED
            OrganizerPhase.RESULT_INPUT -> {
                // A scored current round shows as saved results; otherwise time is up.
                val round = source.round(source.currentRoundIndex)
                if (round?.isScored == true) LivePhase.RESULT_SAVED else LivePhase.TIME_UP
            }
            OrganizerPhase.FINISHED -> LivePhase.FINISHED
        }
    }

    private fun makeRound(phase: LivePhase, roundIndex: Int = source.currentRoundIndex): LiveRound? {
        // KOC has no `rounds` in source state — courts come from `kocCourts`.
        if (source.isKOCSession) return makeKOCRound(phase)
        val round = source.round(roundIndex) ?: return null
        // Court positions are 1-based.
        val courts = round.matches.mapIndexed { index, match ->
            val capture = provisionalCapture[match.id]
            makeCourt(
                position = index + 1,
                matchId = match.id,
                pair1 = match.pair1.map { it.name },
                pair2 = match.pair2.map { it.name },
                pair1PersonIds = personIds(match.pair1),
                pair2PersonIds = personIds(match.pair2),
                score1 = match.scoresPair1 ?: capture?.score1,
                score2 = match.scoresPair2 ?: capture?.score2,
                phase = phase,
                roundIsScored = round.isScored,
            )
        }
        return LiveRound(
            index = roundIndex,
            number = round.number,
            durationSeconds = round.durationSeconds,
            endsAt = endsAt(phase),
            pausedRemainingSeconds = pausedRemaining(phase),
            courts = courts,
        )
    }

    // One round = the whole court fan-out; KOC publishes no scores.
    private fun makeKOCRound(phase: LivePhase): LiveRound? {
        val koc = source.kocCourts.takeIf { it.isNotEmpty() } ?: return null
        val courts = koc.map { court ->
            makeCourt(
                position = court.id,
                matchId = "koc-court-${court.id}",
                pair1 = court.pair1.map { it.name },
                pair2 = court.pair2.map { it.name },
                pair1PersonIds = personIds(court.pair1),
                pair2PersonIds = personIds(court.pair2),
                score1 = null,
                score2 = null,
                phase = phase,
                roundIsScored = false,
            )
        }
        return LiveRound(
            index = 0, // KOC has no multi-round index
            number = 1,
            // The remaining time is clamped at zero.
            durationSeconds = maxOf(source.timeRemaining, 0),
            endsAt = endsAt(phase),
            pausedRemainingSeconds = pausedRemaining(phase),
            courts = courts,
        )
    }

    private fun makeCourt(
        position: Int,
        matchId: String,
        pair1: List<String>,
        pair2: List<String>,
        pair1PersonIds: List<String?>?,
        pair2PersonIds: List<String?>?,
        score1: Int?,
        score2: Int?,
        phase: LivePhase,
        roundIsScored: Boolean,
    ): LiveCourt {
        // The phase decides whether scores are carried. With both scores
        // present the result is official on PUBLISHED, saved on a scored
        // round, RESULT_SAVED or FINISHED, provisional otherwise; with one
        // missing it is pending.
        if (!phase.allowsScores) {
            return LiveCourt(
                position, matchId, pair1, pair2,
                pair1PersonIds = pair1PersonIds, pair2PersonIds = pair2PersonIds,
            )
        }
        val resultState = when {
            score1 == null || score2 == null -> LiveCourtResultState.PENDING
            phase == LivePhase.PUBLISHED -> LiveCourtResultState.OFFICIAL
            roundIsScored || phase == LivePhase.RESULT_SAVED || phase == LivePhase.FINISHED ->
                LiveCourtResultState.SAVED
            else -> LiveCourtResultState.PROVISIONAL
        }
        return LiveCourt(
            position, matchId, pair1, pair2, score1, score2, resultState, pair1PersonIds, pair2PersonIds,
        )
    }

    /** The players' person ids (null for guests without one); null when
     *  no player of the team has one. */
    private fun personIds(players: List<Player>): List<String?>? {
        val ids = players.map { it.personID?.rawValue }
        return if (ids.any { it != null }) ids else null
    }

    /** The server timer's view now. Null for KOC, without server time, or
     *  when the server timer belongs to another round. */
    private fun serverView(): LiveTimer.View? {
        if (source.isKOCSession) return null
        val timer = serverTimer()?.takeIf { it.roundIndex == source.currentRoundIndex } ?: return null
        val now = serverNow() ?: return null
        return timer.viewAt(now)
    }

    /** The end of a running round. A running server timer wins when
     *  present; otherwise the source's expected end, or now plus the
     *  remaining time. Null off ROUND_ACTIVE. */
    private fun endsAt(phase: LivePhase): String? {
        if (phase != LivePhase.ROUND_ACTIVE) return null
        (serverView() as? LiveTimer.View.Running)?.let {
            return LiveFollowing.iso(Instant.ofEpochMilli(it.endsAtMs))
        }
        val expectedEnd = source.roundExpectedEnd
            ?: clock.instant().plusSeconds(maxOf(source.timeRemaining, 0).toLong())
        return LiveFollowing.iso(expectedEnd)
    }

    /** The frozen remainder for a paused round, in whole seconds. A paused
     *  server timer wins when present; otherwise the local remaining time.
     *  Null off ROUND_PAUSED. */
    private fun pausedRemaining(phase: LivePhase): Int? {
        if (phase != LivePhase.ROUND_PAUSED) return null
        (serverView() as? LiveTimer.View.Paused)?.let {
            return ((it.remainingMs + 500) / 1000).toInt()
        }
        return maxOf(source.timeRemaining, 0)
    }

    /** Standings from the source; null until a round has been scored or
     *  while the source has no standings. */
    private fun makeStandings(phase: LivePhase): List<LiveStandingEntry>? {
        val rounds = source.rounds
        if (rounds.none { it.isScored }) return null
        val standings = source.standings
        if (standings.isEmpty()) return null
        return standings.mapIndexed { index, s ->
            LiveStandingEntry(
                position = index + 1,
                participationId = s.player.id,
                name = s.player.name,
                pointsFor = s.pointsFor,
                pointsAgainst = s.pointsAgainst,
                roundsPlayed = s.roundsPlayed,
                // PUBLISHED closes movement; every other phase keeps it open.
                provisional = phase != LivePhase.PUBLISHED,
            )
        }
    }

    companion object {
        private val HEARTBEAT_INTERVAL = Duration.ofSeconds(10)
        private val SAVED_RESULT_HOLD = Duration.ofSeconds(8)
        private val CAPTURE_COALESCING = Duration.ofSeconds(3)
        private val MINIMUM_SPACING = Duration.ofSeconds(1)
        private val BACKOFF = listOf(2L, 4L, 8L, 16L, 30L).map { Duration.ofSeconds(it) }
    }
}
