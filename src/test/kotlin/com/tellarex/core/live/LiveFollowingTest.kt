/*
 * Builds an organizer account with one series and one occurrence on BackendStub, plus an in-memory
 * organizer session of two rounds. The tests check live publishing and the shared round timer
 * against them. Publishers run with automatic ticks off, so each tick() is one publish attempt,
 * and readers run without automatic polling, so the test drives every step. StepClock is a
 * settable clock for stepping the publisher's time by whole seconds. The timer tests drive
 * LiveTimerCoordinator, whose start goes through the server and falls back to a local timer when
 * the server refuses.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.RemoteOrganizerOccurrence
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.backend.TournamentOccurrenceDraft
import com.tellarex.core.backend.TournamentSeriesDraft
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.core.store.InMemoryDocumentStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.core.sync.MemoryPrefs
import com.tellarex.core.sync.OrganizerLiveSource
import com.tellarex.core.sync.device
import com.tellarex.core.sync.eventually
import com.tellarex.core.sync.organizerSession
import com.tellarex.core.sync.signUp
import com.tellarex.watchlink.LiveTimer
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.tellarex.core.sync.close
import stubs.BackendStub

/** Live following and the shared round timer of one occurrence, through SupabaseBackend against the backend replacement. */
class LiveFollowingTest {
    private val stub = BackendStub.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val organizer = stub.device()
    /**
     * The occurrence starts an hour ahead and is fetched back so its server id and share token are
     * known.
     */
    private val occurrence: RemoteOrganizerOccurrence = runBlocking {
        organizer.signUp(stub, "olga@example.com", "Olga")
        val series = TournamentSeriesDraft(title = "Padel Friday", timeZoneIdentifier = "Europe/Madrid")
        organizer.sync.createSeries(series, organizer.authStore.currentUserId!!)
        organizer.sync.createOccurrence(TournamentOccurrenceDraft(seriesId = series.id,
            startsAt = Instant.now().plusSeconds(3_600), timeZoneIdentifier = "Europe/Madrid", capacity = 8))
        organizer.sync.fetchMyOccurrences().single()
    }

    /** The organizer's tournament, at its first round ready to play. */
    private val session = InMemoryDocumentStore().let { organizerSession(it, TournamentHistoryStore(it), scope, rounds = 2) }

    /**
     * now is set by the test; withZone returns the same clock, so the zone stays UTC.
     */
    private class StepClock(var now: Instant = Instant.parse("2025-05-02T18:00:00Z")) : Clock() {
        override fun instant() = now
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId) = this
    }

    private fun publisher(backend: SupabaseBackend, clock: Clock = Clock.systemUTC()) =
        LiveFollowingPublisher(OrganizerLiveSource(session), occurrence.id, backend.live, MemoryPrefs(), scope,
            clock = clock, automaticTicks = false).apply { start() }

    /**
     * The monotonic source is System.nanoTime in milliseconds. readServerTimer reads the timer
     * from the live snapshot fetched without a share token.
     */
    private fun timer(backend: SupabaseBackend) = LiveTimerCoordinator(
        session, occurrence.id, backend.liveTimer,
        LiveServerClockService(backend.liveTimer, scope, monotonic = { System.nanoTime() / 1_000_000 }), scope,
        readServerTimer = { LiveTimerCoordinator.ServerTimerRead(backend.live.fetch(occurrence.id, null)?.timer) },
    ).apply { start() }

    @After
    fun stop() {
        scope.cancel()
        stub.close()
    }

    @Test
    fun publishedRoundReachesOnlyFollowersHoldingTheShareLink() = runBlocking {
        publisher(organizer).tick()

        // A reader on another device with the share token sees version 1, ROUND_READY, 2 rounds
        // and a 600-second round. Without the token the snapshot stays null and freshness is None.
        val reader = LiveFollowingReader(stub.device().live, scope, automaticPolling = false)
        reader.start(occurrence.id, occurrence.shareToken)
        val snapshot = reader.state.value.snapshot!!
        assertEquals(1, snapshot.version)
        assertEquals(LivePhase.ROUND_READY, snapshot.phase)
        assertEquals(2, snapshot.tournament?.roundCount)
        assertEquals(600, snapshot.round?.durationSeconds)

        val stranger = LiveFollowingReader(stub.device().live, scope, automaticPolling = false)
        stranger.start(occurrence.id)
        assertNull(stranger.state.value.snapshot)
        assertEquals(LiveFollowingFreshness.None, stranger.state.value.freshness)
    }

    @Test
    fun secondDeviceAdoptsTheStoredVersionAndFollowersIgnoreOlderSnapshots() = runBlocking {
        val clock = StepClock()
        // The first tick publishes version 1. Starting the timer and ticking two seconds later
        // publishes version 2.
        publisher(organizer, clock).apply {
            tick()
            session.startTimer()
            clock.now = clock.now.plusSeconds(2)
            tick()
            stop()
        }
        assertEquals(2, organizer.live.fetch(occurrence.id, null)!!.version)

        // A second device starts counting from 1: the server keeps its version 2 and the device adopts it.
        val second = publisher(organizer, clock)
        // The second publisher starts counting from 1, reads the stored 2 and adopts it. After the
        // pause, its next tick publishes 3 at the stepped time.
        second.tick()
        assertEquals(2, second.state.value.lastPublishedVersion)
        session.pauseTimer()
        clock.now = clock.now.plusSeconds(2)
        second.tick()
        assertEquals(LivePublishState.Published(3, clock.now), second.state.value.state)

        val reader = LiveFollowingReader(organizer.live, scope, automaticPolling = false)
        reader.start(occurrence.id)
        val latest = reader.state.value.snapshot!!
        assertEquals(LivePhase.ROUND_PAUSED, latest.phase)
        // A snapshot with the lower version 2 is ignored by apply, leaving the paused snapshot in
        // place.
        reader.apply(latest.copy(version = 2, phase = LivePhase.ROUND_ACTIVE))
        assertEquals(latest, reader.state.value.snapshot)
    }

    @Test
    fun aScoreTypedAndTakenBackWithinTheCoalescingWindowNeverReachesFollowers() = runBlocking {
        val clock = StepClock()
        session.skipToResultInput()
        val publisher = publisher(organizer, clock)
        publisher.tick()
        val match = session.state.value.rounds[0].matches[0]
        // The 6-2 score is captured, then cleared a second later. The last tick, five seconds on,
        // publishes nothing more, so the server still has version 1 and no score on court 0.
        publisher.updateProvisionalCapture(mapOf(match.id to LiveCaptureScore(6, 2)))
        clock.now = clock.now.plusSeconds(1)
        publisher.tick()
        publisher.clearProvisionalCapture()
        clock.now = clock.now.plusSeconds(1)
        publisher.tick()
        clock.now = clock.now.plusSeconds(5)
        publisher.tick()

        val published = organizer.live.fetch(occurrence.id, null)!!
        assertEquals(1, published.version)
        assertNull(published.round!!.courts[0].score1)
    }

    @Test
    fun aPlayerCannotPublishAndThePublisherStops() = runBlocking {
        val player = stub.device().apply { signUp(stub, "ben@example.com", "Ben") }
        val publisher = publisher(player)
        publisher.tick()
        // A signed-in player who is not the organizer gets LIVE_NOT_ORGANIZER. The next tick
        // publishes nothing either, so the server holds no snapshot.
        val error = publisher.state.value.state as LivePublishState.Error
        assertEquals(UserFacingError.LIVE_NOT_ORGANIZER, error.message.error)
        publisher.tick()
        assertNull(organizer.live.fetch(occurrence.id, null))
    }

    @Test
    fun startGoesThroughTheServerAndTheRoundStartsWhenItTakesEffect() {
        val timer = timer(organizer)
        timer.startOrResume()
        // The server timer is RUNNING with the START countdown while the session is still
        // ROUND_READY. The round turns active only later, and 595..600 allows a few seconds to
        // pass.
        eventually { timer.state.value.timer?.state == LiveTimer.State.RUNNING }
        assertEquals(LiveTimerAction.START, timer.state.value.countdown?.action)
        assertEquals(TournamentPhase.ROUND_READY, session.state.value.phase)

        eventually { session.state.value.phase == TournamentPhase.ROUND_ACTIVE }
        assertEquals(LiveTimerUiState.Mode.SERVER, timer.state.value.mode)
        assertTrue(session.state.value.timeRemaining in 595..600)
    }

    @Test
    fun aTimerTheServerRefusesRunsLocally() {
        // For a player the server refuses the timer. The coordinator switches to LOCAL mode, the
        // round starts at once, and pause moves it to ROUND_PAUSED.
        val player = stub.device().apply { runBlocking { signUp(stub, "ben@example.com", "Ben") } }
        val timer = timer(player)
        timer.startOrResume()
        eventually { timer.state.value.mode == LiveTimerUiState.Mode.LOCAL }
        assertEquals(TournamentPhase.ROUND_ACTIVE, session.state.value.phase)

        timer.pause()
        assertEquals(TournamentPhase.ROUND_PAUSED, session.state.value.phase)
    }
}
