/*
 * Drives OrganizerSession through whole americano tournaments over a FileDocumentStore in a
 * temporary folder, which the session, its history and its standings preferences all write to.
 * Organizer wraps one session with its own TournamentHistoryStore, a keepsHistory gate and a clock
 * that reads the mutable now. The start and play helpers walk the session through format, player
 * list, config and each round's timer and results. restart first waits until the watched files on
 * disk match what the store returns, then opens a second store on the same folder, so tests can
 * check what survives a restart of the process.
 */
package com.tellarex.core.organizer

import com.tellarex.app.platform.FileDocumentStore
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.store.ActiveTournamentSessionStore
import com.tellarex.core.store.DocumentStore
import com.tellarex.core.store.StandingsPreferencesStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.engine.TournamentFormatID
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The organizer as AppContainer builds it: a file-backed document store shared by history and preferences. */
class OrganizerSessionTest {
    /**
     * TemporaryFolder gives each test an empty root and deletes it afterwards.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because the rule creates folder.root only when the test starts, after field
     * initializers have run.
     */
    private val dir by lazy { File(folder.root, "documents") }
    /**
     * Replaced by restart, so awaitDisk always compares against the store currently in use.
     */
    private lateinit var documents: FileDocumentStore
    /**
     * Epoch milliseconds read by every session's clock; a test advances it to simulate time
     * passing while the app is closed.
     */
    private var now = 1_700_000_000_000L

    /**
     * RoundAlerts that do nothing, so rounds run without notifications or sounds.
     */
    private object NoAlerts : RoundAlerts {
        override fun schedule(secondsFromNow: Int, roundNumber: Int, totalRounds: Int) = Unit
        override fun cancel() = Unit
        override fun playRoundEnd() = Unit
        override fun clearDelivered() = Unit
    }

    /**
     * Each Organizer builds its own history and standings stores over the given docs, so a second
     * Organizer on a restarted store reads only what reached the disk.
     */
    private class Organizer(docs: DocumentStore, gate: () -> Boolean, clock: () -> Long) {
        val history = TournamentHistoryStore(docs)
        val session = OrganizerSession(
            docs, history, StandingsPreferencesStore(docs), NoAlerts, TestScope(), clock, keepsHistory = gate,
        )
        /**
         * A getter, so every access returns the session's latest state rather than a snapshot.
         */
        val state get() = session.state.value
    }

    @Before fun open() {
        // Opened per test, after the rule has created the folder.
        documents = FileDocumentStore(dir)
    }

    /** Waits until the store's queued writes have reached the disk. */
    @After fun awaitDisk() {
        // The two store keys plus the session's title and last-format keys are the documents the
        // tests write.
        val keys = listOf(TournamentHistoryStore.KEY, ActiveTournamentSessionStore.KEY)
        for (key in keys + OrganizerSession.TITLE_KEY + OrganizerSession.LAST_FORMAT_KEY) {
            // One JSON file per key in the documents folder.
            val file = File(dir, "$key.json")
            // Each key gets its own five-second budget.
            val deadline = System.currentTimeMillis() + 5_000
            // Polls every 10 ms until the file text, or null when the file is absent, equals what
            // the store returns; after the deadline it moves on without failing.
            while ((if (file.exists()) file.readText() else null) != documents.read(key) &&
                System.currentTimeMillis() < deadline) Thread.sleep(10)
        }
    }

    /** Another FileDocumentStore on the same folder, as after a restart. */
    private fun restart(): FileDocumentStore {
        // Without this wait the new store could read a file before the old store's queued write
        // had landed.
        awaitDisk()
        return FileDocumentStore(dir).also { documents = it }
    }

    /**
     * Defaults to the current store and an always-open gate. The clock lambda reads now on every
     * call, so a later change to now reaches existing sessions.
     */
    private fun organizer(docs: DocumentStore = documents, gate: () -> Boolean = { true }) = Organizer(docs, gate) { now }

    /**
     * Four players in "Copa Norte" with 600-second rounds, left at the first round ready to play.
     */
    private fun Organizer.start(rounds: Int = 3) = session.run {
        selectFormat(TournamentFormatID.AMERICANO)
        goToPlayerList("Copa Norte")
        goToConfig(listOf("Ana", "Bea", "Carla", "Dani").map { PlayerInput(name = it) })
        startTournament(timePerRoundSeconds = 600, numRounds = rounds)
        startTournamentFromReady()
    }

    /**
     * Scores every match of the round pair1 to pair2; by default round 0 is 6-0, round 1 is 6-1
     * and round 2 is 6-2.
     */
    private fun Organizer.play(round: Int, pair1: Int = 6, pair2: Int = round) = session.run {
        startTimer()
        skipToResultInput()
        // The results are submitted for the same round index whose matches were read.
        submitResults(state.value.rounds[round].matches.map { MatchScore(it.id, pair1, pair2) }, round)
    }

    @Test
    fun tournamentIsPlayedScoredAndArchivedToHistory() {
        val o = organizer()
        o.start()
        assertEquals(TournamentPhase.ROUND_READY, o.state.phase)
        assertEquals(4, o.state.players.size)
        // Plays rounds 0, 1 and 2.
        repeat(3) { o.play(it) }

        assertEquals(TournamentPhase.FINISHED, o.state.phase)
        val standings = o.state.standings
        assertEquals(standings.sortedByDescending { it.totalPoints }, standings)
        // 42 fits one match per round between two pairs: 6+0, 6+1 and 6+2 make 21 games, and each
        // is counted for both players of a pair.
        assertEquals(42, standings.sumOf { it.pointsFor })
        assertEquals(standings[0].player, o.session.winners.single().player)

        // Finishing with an open gate archives exactly one record, tied to the session's
        // activeRecordID.
        val record = o.history.records.value.single()
        assertEquals(o.state.activeRecordID, record.id)
        assertEquals("Copa Norte", record.title)
        assertEquals(standings, record.standings)
        // Read back from the disk by a fresh store, as after a restart.
        assertEquals(record, TournamentHistoryStore(restart()).records.value.single())
    }

    @Test
    fun closedGateHoldsTheResultAsGuestUntilItOpens() {
        var signedIn = false
        val o = organizer(gate = { signedIn })
        o.start(rounds = 1)
        o.play(0)
        assertEquals(TournamentPhase.FINISHED, o.state.phase)
        // With the gate closed nothing reaches history; the finished result is held in state as a
        // guest record instead.
        assertTrue(o.history.records.value.isEmpty())
        val guest = o.state.unsavedGuestRecord
        assertNotNull(guest)
        // Saving returns false while the gate is still closed.
        assertFalse(o.session.saveGuestResultIfSignedIn())

        signedIn = true
        // Once the gate opens, the same guest record moves into history and the state's copy is
        // cleared.
        assertTrue(o.session.saveGuestResultIfSignedIn())
        assertEquals(listOf(guest), o.history.records.value)
        assertNull(o.state.unsavedGuestRecord)
    }

    @Test
    fun correctionRewritesTheArchivedRecordAndBadSheetsChangeNothing() {
        val o = organizer()
        o.start(rounds = 2)
        val round = o.state.rounds[0]
        // An empty sheet is rejected as incomplete.
        o.session.submitResults(emptyList(), 0)
        assertEquals(OrganizerError.IncompleteRoundResults, o.state.error)
        // A negative score is rejected as well.
        o.session.submitResults(round.matches.map { MatchScore(it.id, -1, 6) }, 0)
        assertEquals(OrganizerError.NegativeScore, o.state.error)
        // Neither rejected sheet changed the round.
        assertEquals(round, o.state.rounds[0])

        o.play(0)
        o.play(1)
        val saved = o.history.records.value.single()
        // Correcting the first round of the finished tournament: same entry, next revision, new table.
        o.session.submitResults(round.matches.map { MatchScore(it.id, 0, 9) }, 0)
        // Correcting a round of the finished tournament updates the same history entry: the same
        // id, the revision raised by one and new standings.
        val corrected = o.history.records.value.single()
        assertEquals(TournamentPhase.FINISHED, o.state.phase)
        assertEquals(saved.id, corrected.id)
        assertEquals(saved.sourceRevision + 1, corrected.sourceRevision)
        assertEquals(9, corrected.rounds[0].matches[0].scoresPair2)
        assertEquals(o.state.standings, corrected.standings)
        assertTrue(saved.standings != corrected.standings)
    }

    @Test
    fun runningTournamentIsRestoredPausedAfterARestart() {
        val o = organizer()
        o.start()
        o.play(0)
        // Starts the timer of round 1, the second round, after round 0 was played.
        o.session.startTimer()
        assertEquals(TournamentPhase.ROUND_ACTIVE, o.state.phase)
        val before = o.state

        // The app is killed and reopened two minutes later.
        now += 120_000
        // Two minutes after the last save, a new Organizer over the restarted store restores the
        // tournament. It comes back paused with 600 - 120 = 480 seconds left, on
        // MasterPage.Round(1).
        val restored = organizer(restart()).state
        assertEquals(TournamentPhase.ROUND_PAUSED, restored.phase)
        assertEquals(MasterPage.Round(1), restored.currentMasterPage)
        assertEquals(480, restored.timeRemaining)
        assertEquals(before.players, restored.players)
        assertEquals(before.rounds, restored.rounds)
        assertEquals(before.standings, restored.standings)
        assertEquals(before.activeRecordID, restored.activeRecordID)
        // The title survives the restart through the stored title document.
        assertEquals("Copa Norte", restored.storedTitle)
    }
}
