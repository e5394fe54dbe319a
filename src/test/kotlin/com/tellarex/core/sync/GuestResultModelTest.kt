/*
 * Joins the guest result sheet's model to the results reader against the in-memory backend and
 * checks what one seeded shared result becomes. Claiming a listed name links that standing to the
 * signed-in person. The claimed result then appears in the reader's entries. A later model on the
 * same device sees the claim, and a fresh install gets it back from the server. An unknown link
 * ends Gone, and an unlisted name is refused with nothing added to the reader.
 */
package com.tellarex.core.sync

import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.results.OnePadelResultReader
import com.tellarex.core.results.ReceivedTournamentHistoryStore
import com.tellarex.core.store.InMemoryDocumentStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.engine.PersonID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.BackendStub

/** The guest result sheet's model and the results reader, joined as AppContainer joins them, against the backend replacement. */
class GuestResultModelTest {
    private val stub = BackendStub.start()
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; the scope is handed to every
     * reader and cancelled in stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * seed runs normIds over the row, so the token is stored lower-cased, and the model's lookup
     * by this upper-case spelling still has to reach Ready.
     */
    private val token = "3F2C7F0E-6A3B-4A39-9C55-2D1B8F1B9E11"
    private val ana = stub.device()
    /**
     * signUp suspends, so runBlocking runs it while the test object is built; every Results
     * defaults its viewer to this person.
     */
    private val anaPerson = runBlocking { ana.signUp(stub, "ana@example.com", "Ana") }

    /**
     * The shared result holds two standings, Ana 21–11 and Ben 11–21, from one Americano match.
     */
    init {
        stub.seed("guest_results", Json.parseToJsonElement("""{"share_token":"$token","result":{"tournament":{"title":"Friday",
            "format":"americano","played_at":"2025-05-02T18:00:00Z","round_count":1,"player_count":2},
            "standings":[{"position":1,"player_name":"Ana","points_for":21,"points_against":11},
            {"position":2,"player_name":"Ben","points_for":11,"points_against":21}],"matches":[{"phase":"regular",
            "round_number":1,"pair1_names":["Ana"],"pair2_names":["Ben"],"score1":21,"score2":11}]}}""").jsonObject)
    }

    /** A device's results: its own history, the received cache and the reader over both. */
    private inner class Results(private val backend: SupabaseBackend = ana, private val viewer: PersonID = anaPerson) {
        /**
         * Each Results gets its own document store, so two instances share nothing locally and
         * only the backend links them.
         */
        val docs = InMemoryDocumentStore()
        val received = ReceivedTournamentHistoryStore(docs)
        /**
         * The reader combines the device's own history, the received cache and histories fetched
         * from the backend for the viewer the lambda returns.
         */
        val reader = OnePadelResultReader(TournamentHistoryStore(docs), received,
            SupabaseReceivedHistorySource(backend.sync) { viewer }, backend.authStore, scope)
        /**
         * Each call builds a new model over the same received cache and reader, so a second model
         * sees what the first one stored.
         */
        fun model(link: String = token) =
            OnePadelGuestResultModel(link, backend.sync.asGuestResultClient(), backend.authStore, received, reader, { viewer })
    }

    @After
    fun stop() {
        // The scope is cancelled first, so work still running in it stops before the stub is
        // closed.
        scope.cancel()
        stub.close()
    }

    @Test
    fun claimedGuestResultJoinsMyResultsAndIsRecognisedLater() = runBlocking {
        val results = Results()
        val model = results.model()
        // The shared result is fetched here; claim is only tried after this load has reached
        // Ready.
        model.load()
        assertEquals(OnePadelGuestResultModel.Phase.Ready, model.state.value.phase)
        assertEquals(listOf("Ana", "Ben"), model.state.value.claimableNames)

        // The claim is made as lower-case "ana" yet matches the standing "Ana", and claimedName
        // keeps the standing's spelling.
        assertTrue(model.claim("ana"))
        assertEquals("Ana", model.state.value.claimedName)
        val record = model.state.value.record!!
        assertEquals(anaPerson, record.standings.single { it.player.name == "Ana" }.player.personID)
        // The claimed record reaches the reader's entries with no reload of the reader.
        assertEquals(listOf(record.id), results.reader.state.value.entries.map { it.id })

        val again = results.model()
        again.load()
        // A new model on the same device learns from load alone that this link was already claimed
        // as Ana.
        assertEquals(OnePadelGuestResultModel.ClaimPhase.Claimed("Ana"), again.state.value.claimPhase)
        // A fresh install gets the claimed result back from the server.
        val reinstalled = Results()
        // This instance's local stores are empty, so its single entry can only have come from the
        // backend.
        reinstalled.reader.load()
        assertEquals(record.id, reinstalled.reader.state.value.entries.single().id)
    }

    @Test
    fun unknownLinkIsGoneAndAnUnlistedNameIsRefused() = runBlocking {
        val results = Results()
        // A well-formed token that no row was seeded for.
        val unknown = results.model("0B9F5E4C-1D2A-4C3B-8E7F-6A5B4C3D2E1F")
        unknown.load()
        assertEquals(OnePadelGuestResultModel.Phase.Gone, unknown.state.value.phase)

        val model = results.model()
        model.load()
        // Zoe is in no standing, so the claim returns false and the claim phase carries the
        // reason.
        assertFalse(model.claim("Zoe"))
        val failed = model.state.value.claimPhase as OnePadelGuestResultModel.ClaimPhase.Failed
        assertEquals(UserFacingError.GUEST_CLAIM_NAME_NOT_FOUND, failed.message.error)
        // A refused claim leaves the reader with no entries.
        assertTrue(results.reader.state.value.entries.isEmpty())
    }
}
