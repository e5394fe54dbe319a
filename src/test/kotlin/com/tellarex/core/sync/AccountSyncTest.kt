/*
 * Wires one device's account stores together and checks that a finished tournament travels through
 * the stub backend. Each Device has its own SupabaseBackend and in-memory documents and prefs,
 * with history, people, received history, a result reader and AccountSync all running on the
 * shared scope. Olga's device finishes a one-round tournament that includes Ben by his PersonID.
 * The test then polls until Ben's reader lists it as received, and until a fresh device signed in
 * as Olga has it in its history.
 */
package com.tellarex.core.sync

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.backend.SupabaseCloudSyncClient
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.organizer.MatchScore
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.core.people.OnePadelHiddenPeople
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.people.asPrivacyClient
import com.tellarex.core.profile.ProfilePhotoStore
import com.tellarex.core.profile.ProfileStore
import com.tellarex.core.results.OnePadelResultProvenance
import com.tellarex.core.results.OnePadelResultReader
import com.tellarex.core.results.ReceivedTournamentHistoryStore
import com.tellarex.core.store.InMemoryDocumentStore
import com.tellarex.core.store.TournamentHistoryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.BackendStub

/** Account sync of tournament results, with one device's stores joined as AppContainer joins them. */
class AccountSyncTest {
    private val stub = BackendStub.start()
    /**
     * One scope for every device, cancelled after the test; SupervisorJob keeps one failed child
     * from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * There is never a stored photo, and writes are discarded.
     */
    private object NoPhoto : ProfilePhotoStore {
        override fun read(): ByteArray? = null
        override fun write(data: ByteArray) = Unit
        override fun delete() = Unit
    }

    /**
     * Connectivity that always reports online.
     */
    private object Online : ConnectivityProvider {
        override val isConnected = MutableStateFlow(true)
    }

    /**
     * An inner class, so the default backend can come from this test's stub and the stores can use
     * its scope.
     */
    private inner class Device(val backend: SupabaseBackend = stub.device()) {
        /**
         * Each device has its own documents; devices share only the backend.
         */
        val docs = InMemoryDocumentStore()
        val history = TournamentHistoryStore(docs)
        private val prefs = MemoryPrefs()
        private val people = OnePadelPeopleBook(docs)
        private val received = ReceivedTournamentHistoryStore(docs)
        val results = OnePadelResultReader(history, received, SupabaseReceivedHistorySource(backend.sync) { null },
            backend.authStore, scope)
        private val cloud = SupabaseCloudSyncClient(backend.sync)
        /**
         * fetchHostedRecords is passed as a function reference alongside the client that owns it.
         */
        val sync = AccountSync(cloud, cloud::fetchHostedRecords, backend.authStore, history, people,
            ProfileStore(docs, NoPhoto, people), OnePadelHiddenPeople(prefs, backend.sync.asPrivacyClient(), backend.authStore),
            received, results, docs, prefs, Online, scope)
    }

    @After
    fun stop() {
        scope.cancel()
        stub.close()
    }

    @Test
    fun finishedTournamentReachesThePlayerAndTheOrganizersOtherDevice() = runBlocking {
        val olga = Device()
        olga.backend.signUp(stub, "olga@example.com", "Olga")
        val ben = Device()
        // Ben's PersonID from sign-up links his player entry to his account.
        val benPerson = ben.backend.signUp(stub, "ben@example.com", "Ben")
        // Only Olga's sync is started; Ben's side is read through his result reader.
        olga.sync.start()
        // Three players by name only, plus Ben linked by person.
        val players = listOf("Ana", "Bea", "Carla").map { PlayerInput(name = it) } + PlayerInput(name = "Ben", personID = benPerson)
        organizerSession(olga.docs, olga.history, scope, rounds = 1, players = players).run {
            startTimer()
            skipToResultInput()
            // Every match ends 6-2, which finishes the one-round tournament.
            submitResults(state.value.rounds[0].matches.map { MatchScore(it.id, 6, 2) }, 0)
            assertEquals(TournamentPhase.FINISHED, state.value.phase)
        }
        val record = olga.history.records.value.single()

        // The condition lambda does not suspend, so each poll reloads Ben's results under
        // runBlocking.
        eventually {
            runBlocking { ben.results.load() }
            ben.results.state.value.entries.isNotEmpty()
        }
        val got = ben.results.state.value.entries.single()
        assertEquals(OnePadelResultProvenance.RECEIVED, got.provenance)
        // The ids are compared without regard to letter case.
        assertEquals(record.id.uppercase(), got.id.uppercase())
        // Points are compared sorted, so the order of standings rows does not matter.
        assertEquals(record.standings.map { it.pointsFor }.sorted(), got.record.standings.map { it.pointsFor }.sorted())

        val olgaAgain = Device()
        // A new device with empty documents signs in with Olga's password.
        olgaAgain.backend.signIn("olga@example.com")
        olgaAgain.sync.start()
        // Her history fills with exactly the archived record once her sync has run.
        eventually { olgaAgain.history.records.value.map { it.id } == listOf(record.id) }
    }
}
