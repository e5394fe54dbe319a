package com.tellarex.app.platform.wear

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.core.store.InMemoryDocumentStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.core.sync.MemoryPrefs
import com.tellarex.core.sync.eventually
import com.tellarex.core.sync.organizerSession
import com.tellarex.watchlink.WatchAck
import com.tellarex.watchlink.WatchAckReason
import com.tellarex.watchlink.WatchCodec
import com.tellarex.watchlink.WatchCommand
import com.tellarex.watchlink.WatchCommandEnvelope
import com.tellarex.watchlink.WatchDecoded
import com.tellarex.watchlink.WatchPhase
import com.tellarex.watchlink.WatchScore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Watch control: commands from the watch, decided by WearSessionManager, drive the organizer's tournament.
 * Under Robolectric for the app's watch language and error texts; on a plain JVM the organizer's Random would also load
 * android.os.Build outside the sandbox and break Robolectric tests run after it.
 */
@RunWith(RobolectricTestRunner::class)
class WatchControlTest {
    /** The paired watch as the Play services data layer would carry it. */
    private class Watch : WearDataLayer {
        val acks = CopyOnWriteArrayList<WatchAck>()
        @Volatile var snapshot: ByteArray? = null
        override suspend fun putSnapshot(bytes: ByteArray) { snapshot = bytes }
        override suspend fun sendAck(nodeId: String, bytes: ByteArray) { acks += WatchCodec.decodeAck(bytes)!! }
        override suspend fun isAvailable() = true
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val organizer = InMemoryDocumentStore().let { organizerSession(it, TournamentHistoryStore(it), scope, rounds = 2) }
    private val watch = Watch()
    private val manager = WearSessionManager(
        organizer = organizer,
        dataLayer = watch,
        revisions = WatchRevisions(MemoryPrefs()),
        extras = flowOf(WatchExtras()),
        language = { watchLanguage(app) },
        errorText = { failure -> watchErrorText(app, failure) },
        scope = scope,
    ).also { it.start() }

    @After fun stop() = scope.cancel()

    /** Sends [envelope] from the watch and returns the ack the watch gets back. */
    private fun send(envelope: WatchCommandEnvelope): WatchAck = runBlocking {
        manager.onCommand(WatchCodec.encodeCommand(envelope), "watch-node")
        watch.acks.last()
    }

    private fun watchPhase() = (WatchCodec.decodeSnapshot(watch.snapshot!!) as WatchDecoded.Ok).value.snapshot.phase

    @Test
    fun watchPlaysAndScoresTheRoundWhileStaleOrForeignCommandsChangeNothing() {
        val id = organizer.state.value.activeTournamentID
        assertEquals(true, send(WatchCommandEnvelope(command = WatchCommand.PLAY, tournamentID = id, roundIndex = 0)).accepted)
        assertEquals(TournamentPhase.ROUND_ACTIVE, organizer.state.value.phase)
        // The watch sees the running round.
        eventually { watch.snapshot != null && watchPhase() == WatchPhase.ROUND_ACTIVE }

        send(WatchCommandEnvelope(command = WatchCommand.END_ROUND, tournamentID = id, roundIndex = 0))
        val match = organizer.state.value.rounds[0].matches.single()
        val scored = send(WatchCommandEnvelope(command = WatchCommand.SUBMIT_SCORES, tournamentID = id, roundIndex = 0,
            scores = listOf(WatchScore(match.id, 6, 2))))
        assertEquals(true, scored.accepted)
        assertEquals(6 to 2, organizer.state.value.rounds[0].matches.single().let { it.scoresPair1 to it.scoresPair2 })
        assertEquals(1, organizer.state.value.currentRoundIndex)
        assertEquals(TournamentPhase.ROUND_READY, organizer.state.value.phase)

        // A late play for the scored round and a play for another tournament are refused; round 2 stays ready.
        val before = organizer.state.value
        val late = send(WatchCommandEnvelope(command = WatchCommand.PLAY, tournamentID = id, roundIndex = 0))
        val foreign = send(WatchCommandEnvelope(command = WatchCommand.PLAY, tournamentID = "6F1C2B7E-0000-4000-8000-000000000001"))
        assertEquals(listOf(WatchAckReason.STALE_ROUND, WatchAckReason.OTHER_TOURNAMENT), listOf(late.reasonCode, foreign.reasonCode))
        assertEquals(before, organizer.state.value)
    }
}
