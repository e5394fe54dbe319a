package com.tellarex.core.live

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.live.LiveTimerUiState.Notice
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.watchlink.LiveTimer
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the organizer's round timer and the shared server timer of one occurrence in step:
 * sends control changes, applies accepted changes at their effective time, retries unsynced
 * state in bounded cycles with a cooldown, and adopts the server timer after a restore.
 */
class LiveTimerCoordinator(
    private val organizer: OrganizerSession,
    val occurrenceId: String,
    private val client: LiveTimerClient,
    internal val serverClock: LiveServerClockService,
    private val scope: CoroutineScope,
    internal val connectivity: ConnectivityProvider? = null,
    /** Reads the current server timer; feeds restoration and sync decisions. */
    private val readServerTimer: (suspend () -> ServerTimerRead?)? = null,
    private val wall: () -> Long = { System.currentTimeMillis() },
    private val requestTimeoutMillis: Long = 5_000,
    private val settleMillis: Long = 800,
    private val lockedNoticeMillis: Long = 4_000,
) {
    /** Result of reading the server's timer for this occurrence. */
    data class ServerTimerRead(val timer: LiveTimer?)

    private sealed interface Outcome {
        data class Accepted(val timer: LiveTimer) : Outcome
        data object Locked : Outcome
        data object Pending : Outcome
        data object Mismatch : Outcome
        data object Unavailable : Outcome
        data object Failed : Outcome
    }

    private sealed interface SyncStep {
        data class Send(val change: LiveTimerChange) : SyncStep
        data object GiveUp : SyncStep
    }

    private val mutableState = MutableStateFlow(LiveTimerUiState())
    val state: StateFlow<LiveTimerUiState> = mutableState.asStateFlow()
    val currentTimer: LiveTimer? get() = mutableState.value.timer

    private var started = false
    private var watchJob: Job? = null
    private var resyncJob: Job? = null
    private var noticeJob: Job? = null
    internal var dirty = false
    private var cooldownUntilWall = 0L
    private var timerKnown = false
    private var adoptedAtFirstStart = false

    /** Start the long-running consistency machinery (idempotent). */
    fun start() {
        if (started) return
        started = true
        serverClock.start(this)
        watchJob = scope.launch {
            // First server read, retried until it succeeds.
            launch { firstRead() }
            // Re-check consistency on server clock events.
            launch { serverClock.revision.collect { checkConsistency() } }
            // Periodic consistency check.
            launch {
                while (true) {
                    delay(3_500L)
                    checkConsistency()
                }
            }
            // Re-check shortly after reconnecting.
            launch {
                // Without a connectivity provider this worker ends at once.
                val connectedFlow = connectivity?.isConnected ?: return@launch
                // Seeded with the current value, so the StateFlow's initial emission is not taken
                // as a reconnect.
                var wasConnected = connectedFlow.value
                connectedFlow.collect { connected ->
                    val reconnected = connected && !wasConnected
                    wasConnected = connected
                    if (reconnected) {
                        delay(1_000L)
                        checkConsistency()
                    }
                }
            }
            // Organizer state changes.
            organizer.state.collect { checkConsistency() }
        }
    }

    /** Stop the workers and the server clock. */
    fun stop() {
        if (!started) return
        started = false
        // Cancelling watchJob ends its child workers. Apply jobs launched by accepted() run in
        // scope and continue, but checkConsistency returns early once started is false.
        watchJob?.cancel()
        watchJob = null
        resyncJob?.cancel()
        resyncJob = null
        serverClock.stop(this)
    }

    // region Controls

    /** Starts a ready round or resumes a paused one. */
    fun startOrResume() {
        val current = organizer.state.value
        when (current.phase) {
            TournamentPhase.ROUND_READY -> request(
                LiveTimerChange.start(
                    occurrenceId,
                    current.currentRoundIndex,
                    max(1, current.timeRemaining) * 1000L,
                ),
            ) { organizer.startTimer() }
            TournamentPhase.ROUND_PAUSED -> request(
                LiveTimerChange.resume(occurrenceId, current.currentRoundIndex),
            ) { organizer.startTimer() }
            else -> Unit
        }
    }

    fun pause() {
        val current = organizer.state.value
        if (current.phase != TournamentPhase.ROUND_ACTIVE) return
        request(LiveTimerChange.pause(occurrenceId, current.currentRoundIndex)) { organizer.pauseTimer() }
    }

    /** Ends the round; a round that isn't running or paused, or has no time left, goes straight to result input. */
    fun endRound() {
        val current = organizer.state.value
        val liveOrPaused = current.phase == TournamentPhase.ROUND_ACTIVE ||
            current.phase == TournamentPhase.ROUND_PAUSED
        // With no running round or no time left, nothing is sent to the server.
        if (!liveOrPaused || current.timeRemaining <= 0) {
            organizer.skipToResultInput()
            return
        }
        request(LiveTimerChange.end(occurrenceId, current.currentRoundIndex)) {
            organizer.skipToResultInput()
        }
    }

    fun setRoundDuration(seconds: Int) = organizer.setCurrentRoundDuration(seconds)

    /**
     * Adds (or removes, when negative) time: a paused round adjusts its remaining time, a running
     * round moves its expected end.
     */
    fun addTime(deltaSeconds: Int) {
        val current = organizer.state.value
        // Widened to Long before multiplying, so large deltas do not overflow Int.
        val deltaMillis = deltaSeconds * 1000L
        when (current.phase) {
            TournamentPhase.ROUND_PAUSED -> request(
                LiveTimerChange.add(occurrenceId, current.currentRoundIndex, deltaMillis),
            ) { organizer.applyPausedTimer(organizer.state.value.timeRemaining * 1000L + deltaMillis) }
            TournamentPhase.ROUND_ACTIVE -> request(
                LiveTimerChange.add(occurrenceId, current.currentRoundIndex, deltaMillis),
            ) {
                // Without an expected end nothing is applied.
                organizer.state.value.roundExpectedEndEpochMillis?.let { expected ->
                    organizer.applyRunningTimer(expected + deltaMillis)
                }
            }
            else -> Unit
        }
    }

    // endregion

    // region Control execution

    private fun request(change: LiveTimerChange, applyLocally: () -> Unit) {
        val current = mutableState.value
        if (current.mode == LiveTimerUiState.Mode.LOCAL) {
            applyLocally()
            return
        }
        // A second change while one is in flight is dropped, not queued.
        if (current.isBusy) return // one change in flight at a time
        val connected = connectivity?.isConnected?.value
        if (connected == false) {
            // Offline: apply locally and sync later.
            applyLocally()
            // Offline waits RETRY_MILLIS; a server rejection resyncs after settleMillis.
            markUnsynced(offline = true)
            return
        }
        mutableState.update {
            // A LOCKED notice is cleared by a new attempt; an OFFLINE notice stays until a resync
            // clears it.
            it.copy(action = change.action, notice = if (it.notice == Notice.OFFLINE) it.notice else null)
        }
        scope.launch {
            when (val outcome = sendMarked(change)) {
                is Outcome.Accepted -> accepted(outcome.timer, resync = false)
                Outcome.Locked -> showLocked()
                Outcome.Pending -> Unit // no local apply, no unsynced
                Outcome.Mismatch -> {
                    // Server rejected the change for its state: apply locally and resync.
                    applyLocally()
                    markUnsynced(offline = false)
                }
                Outcome.Unavailable -> {
                    // Shared timers unavailable: switch to LOCAL before the action applies.
                    goLocal()
                    applyLocally()
                }
                Outcome.Failed -> {
                    // Applied locally; resync later.
                    applyLocally()
                    markUnsynced(offline = true)
                }
            }
        }
    }

    /** Marks the change's action as in flight while it is being sent. */
    private suspend fun sendMarked(change: LiveTimerChange): Outcome {
        try {
            // The finally block clears the action on success, failure and cancellation alike, so
            // isBusy never stays set.
            mutableState.update { it.copy(action = change.action) }
            return send(change)
        } finally {
            mutableState.update { it.copy(action = null) }
        }
    }

    /** Sends a change and records a clock sample from its round trip. */
    private suspend fun send(change: LiveTimerChange): Outcome {
        // Clock sample runs alongside the change request.
        val clockSample = scope.async { serverClock.sample() }
        // Taken right before the change request; pairs with end below to bound the round trip.
        val requestStart = serverClock.monotonicNow() // paired with the change request's start
        val outcome = try {
            val timer = withTimeoutOrNull(requestTimeoutMillis) { client.change(change) }
            if (timer == null) {
                Outcome.Failed // timeout counts as failure
            } else {
                val end = serverClock.monotonicNow()
                // Sample from the change request: measured round trip, inferred server capture time.
                serverClock.addSample(requestStart, end, timer.effectiveAtMs - LiveTimer.CHANGE_DELAY_MS)
                Outcome.Accepted(timer)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: LiveTimerError) {
            when (error) {
                LiveTimerError.Locked -> Outcome.Locked
                LiveTimerError.Pending -> Outcome.Pending
                LiveTimerError.BadState, LiveTimerError.BadRound, LiveTimerError.BadArgs -> Outcome.Mismatch
                is LiveTimerError.Network -> Outcome.Failed
            }
        } catch (error: LiveFollowingError.NotOrganizer) {
            Outcome.Unavailable
        } catch (error: SocialSyncError.FeatureNotDeployed) {
            Outcome.Unavailable
        } catch (error: AuthServiceError.NotConfigured) {
            Outcome.Unavailable
        } catch (error: Exception) {
            // Other failures: applied locally + unsynced; only the exception type is logged.
            OnePadelLog.warning("live", "live_timer_change ${change.action.rawValue} failed: ${error.javaClass.simpleName}")
            Outcome.Failed
        }
        if (outcome is Outcome.Accepted) {
            // Give the clock sample a short chance to finish.
            withTimeoutOrNull(500L) { clockSample.await() }
        } else {
            clockSample.cancel()
        }
        return outcome
    }

    private fun accepted(timer: LiveTimer, resync: Boolean) {
        timerKnown = true
        val effectiveWall = serverClock.toWall(timer.effectiveAtMs)
            ?: (wall() + LiveTimer.CHANGE_DELAY_MS) // no clock estimate yet
        val action = actionOf(timer)
        mutableState.update {
            it.copy(pending = LiveTimerUiState.Pending(action, effectiveWall, resync), timer = timer)
        }
        // Wait until the change takes effect, then write the server's values to the organizer.
        scope.launch {
            // Prefer the server clock's wait; fall back to wall time when it has no estimate.
            val untilEffective = serverClock.millisUntil(timer.effectiveAtMs) ?: (effectiveWall - wall())
            if (untilEffective > 0) delay(untilEffective)
            // During a resync only SET is written back. For the other actions the server was
            // brought to the organizer's state, so the organizer keeps its own values.
            if (!resync || action == LiveTimerAction.SET) {
                // During a resync only SET changes are written back to the organizer.
                applyServerState(timer)
            }
            mutableState.update {
                // Clear pending only if it still belongs to this change. A later accepted change
                // has replaced it with a different effective time, and that one must stay.
                if (it.pending?.effectiveAtWallMillis == effectiveWall) it.copy(pending = null) else it
            }
            // Re-check once the change has applied.
            checkConsistency()
        }
    }

    private fun actionOf(timer: LiveTimer): LiveTimerAction {
        val previous = timer.prev?.state
        return when (timer.state) {
            LiveTimer.State.ENDED -> LiveTimerAction.END
            LiveTimer.State.PAUSED ->
                if (previous == LiveTimer.State.PAUSED) LiveTimerAction.SET else LiveTimerAction.PAUSE
            LiveTimer.State.RUNNING -> when (previous) {
                null, LiveTimer.State.ENDED -> LiveTimerAction.START
                LiveTimer.State.PAUSED -> LiveTimerAction.RESUME
                LiveTimer.State.RUNNING -> LiveTimerAction.SET
            }
        }
    }

    private fun applyServerState(timer: LiveTimer) {
        val current = organizer.state.value
        // A timer for another round never touches the organizer.
        if (current.currentRoundIndex != timer.roundIndex) return // another round: no local apply
        when (timer.state) {
            LiveTimer.State.RUNNING -> {
                val endsAt = timer.endsAtMs ?: return
                val expectedEnd = serverClock.toWall(endsAt) ?: return
                organizer.applyRunningTimer(expectedEnd)
            }
            // A paused timer with no remaining time is applied as 0.
            LiveTimer.State.PAUSED -> organizer.applyPausedTimer(timer.remainingMs ?: 0)
            LiveTimer.State.ENDED -> {
                val stillLive = current.phase == TournamentPhase.ROUND_ACTIVE ||
                    current.phase == TournamentPhase.ROUND_PAUSED
                // The organizer moves to result input only if the round is still live there.
                if (stillLive) organizer.skipToResultInput()
            }
        }
    }

    private fun showLocked() {
        mutableState.update { it.copy(notice = Notice.LOCKED) }
        // A repeated LOCKED restarts the timer, so the notice gets the full lockedNoticeMillis.
        noticeJob?.cancel()
        noticeJob = scope.launch {
            delay(lockedNoticeMillis)
            // Only its own notice is cleared; a newer notice stays.
            mutableState.update { if (it.notice == Notice.LOCKED) it.copy(notice = null) else it }
        }
    }

    internal fun goLocal() {
        // LOCAL drops pending sync work; no code here leaves LOCAL again.
        dirty = false
        resyncJob?.cancel()
        resyncJob = null
        mutableState.update {
            it.copy(mode = LiveTimerUiState.Mode.LOCAL, notice = if (it.notice == Notice.LOCKED) it.notice else null)
        }
    }

    private fun markUnsynced(offline: Boolean) {
        dirty = true
        if (offline) {
            mutableState.update { it.copy(notice = Notice.OFFLINE) }
        }
        scheduleResync(if (offline) RETRY_MILLIS else settleMillis)
    }

    internal fun scheduleResync(afterMillis: Long) {
        if (mutableState.value.mode == LiveTimerUiState.Mode.LOCAL) return
        // Only one resync cycle runs at a time. The retry paths call this from inside the running
        // cycle, which returns right after.
        resyncJob?.cancel()
        resyncJob = scope.launch bg@{
            delay(afterMillis)
            // At most MAX_SYNC_STEPS (4) attempts per cycle. When they are used up, checks pause
            // for COOLDOWN_MILLIS.
            repeat(MAX_SYNC_STEPS) {
                if (mutableState.value.mode == LiveTimerUiState.Mode.LOCAL) {
                    clearDirty()
                    return@bg
                }
                val connected = connectivity?.isConnected?.value
                // Offline (no read is tried) or a failed server read ends the cycle with dirty
                // still set and defers to the spaced retry.
                if (connected == false || !refreshServerTimer()) {
                    scheduleResync(RETRY_MILLIS)
                    return@bg
                }
                val step = nextSyncStep() ?: run {
                    clearDirty()
                    return@bg
                }
                // GiveUp ends the cycle and leaves the organizer authoritative.
                val send = step as? SyncStep.Send ?: run {
                    clearDirty()
                    return@bg
                }
                when (val outcome = sendMarked(send.change)) {
                    is Outcome.Accepted -> {
                        accepted(outcome.timer, resync = true)
                        // Wait until the accepted change is live before the next attempt.
                        val untilEffective = serverClock.millisUntil(outcome.timer.effectiveAtMs) ?: LiveTimer.CHANGE_DELAY_MS
                        // Wait for the change to go live plus APPLY_MARGIN_MILLIS, so the next
                        // read sees it applied. Example: 2_400 ms until effective gives a 2_500 ms
                        // wait.
                        delay(max(0L, untilEffective) + APPLY_MARGIN_MILLIS)
                    }
                    Outcome.Locked -> {
                        clearDirty()
                        return@bg
                    }
                    // Server reports a pending change: wait 3 s, then use the next attempt.
                    Outcome.Pending -> delay(3_000L)
                    Outcome.Mismatch -> Unit // next attempt re-reads the server timer
                    Outcome.Unavailable -> {
                        goLocal()
                        return@bg
                    }
                    Outcome.Failed -> {
                        mutableState.update { it.copy(notice = Notice.OFFLINE) }
                        scheduleResync(RETRY_MILLIS)
                        return@bg
                    }
                }
            }
            // Attempts exhausted: stop and cool down.
            cooldownUntilWall = wall() + COOLDOWN_MILLIS
            clearDirty()
        }
    }

    private fun clearDirty() {
        dirty = false
        mutableState.update { if (it.notice == Notice.OFFLINE) it.copy(notice = null) else it }
    }

    /** Reads the server timer; false when the read failed or timed out, true when there is no reader. */
    private suspend fun refreshServerTimer(): Boolean {
        // With no reader, the resync proceeds on the cached timer rather than failing every
        // attempt.
        val readServerTimer = readServerTimer ?: return true
        val read = try {
            withTimeoutOrNull(requestTimeoutMillis) { readServerTimer() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        } ?: return false
        timerKnown = true
        // A successful read may carry a null timer, meaning the server has none. That replaces the
        // cached timer. A failed read leaves it as it was.
        mutableState.update { it.copy(timer = read.timer) }
        return true
    }

    // endregion

    // region Consistency checks

    /** First server read after [start]: load, then adopt the server timer once. */
    internal suspend fun firstRead() {
        if (readServerTimer == null) return
        while (true) {
            if (refreshServerTimer()) {
                // Never reset by stop, so restore adoption happens once per coordinator even
                // across restarts.
                if (!adoptedAtFirstStart) {
                    adoptedAtFirstStart = true
                    adoptServerAfterRestore()
                }
                break
            }
            delay(RETRY_MILLIS) // retry the read until it succeeds
            // Stop retrying once LOCAL; no server reads are needed then.
            if (mutableState.value.mode == LiveTimerUiState.Mode.LOCAL) return
        }
        // Unsynced changes made before the first read are sent at once.
        if (dirty) scheduleResync(0) else checkConsistency()
    }

    /** After a restore, a paused round of the current index adopts the server timer. */
    private suspend fun adoptServerAfterRestore() {
        val current = organizer.state.value
        if (current.phase != TournamentPhase.ROUND_PAUSED) return
        val timer = mutableState.value.timer ?: return
        if (timer.roundIndex != current.currentRoundIndex) return
        // Two samples are taken first so serverNow can be known on a fresh clock.
        if (!serverClock.hasEstimate) serverClock.sampleBurst(2)
        val serverNow = serverClock.serverNow() ?: return
        // Clamped to effectiveAt so the view is never Starting.
        when (val view = timer.viewAt(max(serverNow, timer.effectiveAtMs))) {
            is LiveTimer.View.Running -> {
                // Adopted locally, not sent.
                val endsWall = serverClock.toWall(view.endsAtMs) ?: return
                organizer.applyRunningTimer(endsWall)
            }
            is LiveTimer.View.Paused -> organizer.applyPausedTimer(view.remainingMs)
            LiveTimer.View.Ended -> organizer.skipToResultInput()
            is LiveTimer.View.Starting -> Unit // unreachable: clamped to effectiveAt
        }
    }

    /** Compares the organizer's timer with the server's and aligns or schedules a resync. */
    internal fun checkConsistency() {
        val current = mutableState.value
        // No checks until a server timer has been read or accepted; comparing against nothing
        // would trigger needless starts.
        if (!started || !timerKnown || current.mode == LiveTimerUiState.Mode.LOCAL) return
        if (current.isBusy || dirty) return // no check while busy; a dirty resync owns convergence
        // During the cooldown an exhausted resync is not restarted by periodic or event checks.
        if (wall() < cooldownUntilWall) return // cooldown after an exhausted resync
        when (val step = nextSyncStep()) {
            null -> align()
            is SyncStep.Send -> {
                OnePadelLog.warning("live", "timer out of sync with server: ${step.change.action.rawValue}")
                markUnsynced(offline = false)
            }
            SyncStep.GiveUp -> Unit // organizer stays authoritative
        }
    }

    /**
     * When a running round's end differs from the server's by more than [ALIGN_MILLIS] but no
     * more than [TOLERANCE_MILLIS], moves the organizer's end to the server's.
     */
    private fun align() {
        val current = organizer.state.value
        if (current.phase == TournamentPhase.ROUND_ACTIVE) {
            val localExpectedEnd = current.roundExpectedEndEpochMillis ?: return
            val runningView = serverView() as? LiveTimer.View.Running ?: return
            val serverWallEnd = serverClock.toWall(runningView.endsAtMs) ?: return
            val drift = kotlin.math.abs(serverWallEnd - localExpectedEnd)
            // Only drifts from 251 through 1_500 ms are aligned here. Drifts of 250 ms or less are
            // left alone, and larger ones are handled by nextSyncStep, which sends a change.
            if (drift in (ALIGN_MILLIS + 1) until (TOLERANCE_MILLIS + 1)) {
                organizer.applyRunningTimer(serverWallEnd)
            }
        }
    }

    /** The current round's server timer at the current server time (not before effectiveAt). */
    private fun serverView(): LiveTimer.View? {
        val current = organizer.state.value
        val timer = mutableState.value.timer ?: return null
        if (timer.roundIndex != current.currentRoundIndex) return null
        val serverNow = serverClock.serverNow() ?: return null // no clock estimate
        return timer.viewAt(max(serverNow, timer.effectiveAtMs))
    }

    /**
     * Returns the change that would bring the server timer in line with the organizer's,
     * [SyncStep.GiveUp] when too little time is left to correct, or null when nothing needs to
     * happen.
     */
    private fun nextSyncStep(): SyncStep? {
        val current = organizer.state.value
        val roundIndex = current.currentRoundIndex
        val view = serverView()
        val serverNow = serverClock.serverNow()
        when (current.phase) {
            TournamentPhase.ROUND_PAUSED -> {
                val desired = current.timeRemaining * 1000L
                return when (view) {
                    is LiveTimer.View.Paused -> {
                        if (kotlin.math.abs(view.remainingMs - desired) > TOLERANCE_MILLIS) {
                            SyncStep.Send(LiveTimerChange.set(occurrenceId, roundIndex, desired))
                        } else null
                    }
                    // Server still running: pause it, unless it is nearly done.
                    is LiveTimer.View.Running -> {
                        // Under 5 s left, pausing the server is not attempted.
                        if (view.remainingMs < 5_000L) SyncStep.GiveUp
                        else SyncStep.Send(LiveTimerChange.pause(occurrenceId, roundIndex))
                    }
                    // No usable server timer: start one with the organizer's remaining time.
                    else -> if (desired > 0) {
                        SyncStep.Send(LiveTimerChange.start(occurrenceId, roundIndex, startDuration(desired)))
                    } else null
                }
            }
            TournamentPhase.ROUND_ACTIVE -> {
                val expectedEnd = current.roundExpectedEndEpochMillis ?: return null
                val remainingMillis = expectedEnd - wall()
                return when (view) {
                    is LiveTimer.View.Running -> {
                        val endsWall = serverClock.toWall(view.endsAtMs) ?: return null
                        val diff = kotlin.math.abs(endsWall - expectedEnd)
                        if (diff <= TOLERANCE_MILLIS) {
                            null
                        } else when {
                            // With under 5 s left on either side, a correction would land after
                            // the end.
                            remainingMillis < 5_000L ||
                                view.remainingMs < 5_000L ->
                                SyncStep.GiveUp // end imminent on either side
                            // Absolute remaining time, counted from the change's effective time.
                            else -> {
                                val serverEnd = serverClock.toServer(expectedEnd) ?: return null
                                val now = serverNow ?: return null
                                // The change takes effect about 3 s after it is sent, and
                                // remaining time counts from that moment. So the value is measured
                                // from now + 3 s. Example: serverEnd = now + 60_000 sends 57_000,
                                // which still ends at serverEnd.
                                val absoluteMillis = serverEnd - (now + LiveTimer.CHANGE_DELAY_MS)
                                if (absoluteMillis < 5_000L) {
                                    SyncStep.GiveUp
                                } else {
                                    SyncStep.Send(LiveTimerChange.set(occurrenceId, roundIndex, absoluteMillis))
                                }
                            }
                        }
                    }
                    // Server paused while the organizer runs: resume it.
                    is LiveTimer.View.Paused -> {
                        if (remainingMillis < 5_000L)
                            SyncStep.GiveUp // resume would end the round at once
                        else SyncStep.Send(LiveTimerChange.resume(occurrenceId, roundIndex))
                    }
                    // No usable server timer: start one with the organizer's values.
                    else -> if (remainingMillis >= 5_000L) {
                        SyncStep.Send(
                            LiveTimerChange.start(occurrenceId, roundIndex, startDuration(remainingMillis)),
                        )
                    } else SyncStep.GiveUp
                }
            }
            TournamentPhase.RESULT_INPUT, TournamentPhase.FINISHED -> return when (view) {
                // Round is over locally: end the server timer unless it is nearly done.
                is LiveTimer.View.Running ->
                    if (view.remainingMs >= 5_000L)
                        // A nearly finished server timer is left to run out.
                        SyncStep.Send(LiveTimerChange.end(occurrenceId, roundIndex)) else null
                is LiveTimer.View.Paused -> SyncStep.Send(LiveTimerChange.end(occurrenceId, roundIndex))
                else -> null
            }
            else -> return null
        }
    }

    // At least 1 s and at least the current round's duration. Example: no current round and 400 ms
    // remaining gives 1_000.
    private fun startDuration(remainingMillis: Long): Long =
        max(organizer.state.value.currentRound?.durationSeconds?.times(1000L) ?: 0L, max(remainingMillis, 1_000L))

    // endregion

    private companion object {
        /** Timers further apart than this are out of sync. */
        const val TOLERANCE_MILLIS = 1_500L

        /** Alignment leaves drifts up to this alone. */
        const val ALIGN_MILLIS = 250L

        /** Extra wait after a resync change takes effect. */
        const val APPLY_MARGIN_MILLIS = 100L

        const val RETRY_MILLIS = 10_000L // spaced retry
        const val MAX_SYNC_STEPS = 4 // attempts per resync cycle
        const val COOLDOWN_MILLIS = 30_000L
    }
}
