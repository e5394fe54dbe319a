/*
 * Builds shared results on the stub and checks how the app's person page reads them. A host device
 * signed in as Olga runs two one-round americanos with Olga, Ana, Ben and Bea, and uploads each
 * record. The app then signs in as Ben through its auth flow and loads results. It builds the
 * page's view model for Olga and compares the head-to-head counts. Finally a report sent from that
 * page must arrive as the single row of the stub's reports table.
 */
package com.tellarex.app.feature.person

import androidx.test.core.app.ApplicationProvider
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.settle
import com.tellarex.app.startStubForTheApp
import com.tellarex.core.backend.OnePadelReportReason
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.backend.SupabaseCloudSyncClient
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.organizer.MatchScore
import com.tellarex.core.store.InMemoryDocumentStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import com.tellarex.core.sync.organizerSession
import com.tellarex.core.sync.signUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** The person page of the app signed in as Ben: head-to-head with Olga from shared results, and a report to the server. */
@RunWith(RobolectricTestRunner::class)
class PersonPageTest {
    companion object {
        private lateinit var stub: BackendStub

        /** The backend setting is read when Robolectric creates the application, so it is set first. */
        @BeforeClass @JvmStatic
        fun pointAtTheStub() { stub = startStubForTheApp() }

        @AfterClass @JvmStatic
        fun stopTheStub() = stub.close()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val container = ApplicationProvider.getApplicationContext<OnePadelApplication>().container

    @After
    fun cancel() = scope.cancel()

    /** Olga's one-round americano, every court ending [score1]-[score2], sent through her sync client. */
    private suspend fun SupabaseBackend.hosts(players: List<PlayerInput>, score1: Int, score2: Int) {
        // A fresh store and history per call means history.records holds only this tournament, so
        // single() below finds it.
        val docs = InMemoryDocumentStore()
        val history = TournamentHistoryStore(docs)
        organizerSession(docs, history, scope, rounds = 1, players = players).run {
            startTimer()
            skipToResultInput()
            // Every match of round 0 gets the same pair, e.g. score1 = 6 and score2 = 2 makes each
            // court 6-2 for its first pair.
            submitResults(state.value.rounds[0].matches.map { MatchScore(it.id, score1, score2) }, 0)
        }
        // The record is uploaded under the host's signed-in user; the !! fails if nobody is signed
        // in.
        SupabaseCloudSyncClient(sync).uploadTournament(history.records.value.single(), authStore.currentUserId!!)
    }

    @Test
    fun twoResultsAcrossTheNetShowOnOlgasPageAndAReportReachesTheServer() {
        val (olga, ben) = runBlocking {
            val host = stub.device()
            val olga = host.signUp(stub, "olga@example.com", "Olga")
            val ben = stub.device().signUp(stub, "ben@example.com", "Ben")
            val players = listOf(PlayerInput(name = "Olga", personID = olga), PlayerInput(name = "Ana"),
                PlayerInput(name = "Ben", personID = ben), PlayerInput(name = "Bea"))
            host.hosts(players, 6, 2)
            host.hosts(players, 3, 6)
            olga to ben
        }

        // signInWithPassword runs on the app's scope without being awaited. The settle below waits
        // until the loaded profile's personID is Ben's.
        container.authFlow.run {
            setEmail("ben@example.com")
            setPassword("secret-pass")
            container.appScope.launch { signInWithPassword() }
        }
        settle { container.profiles.profile.value?.personID == ben }
        // Also not awaited: the page is built at once and settle waits until its relations carry
        // an against entry.
        container.appScope.launch { container.results.load() }
        val page = PersonViewModel.Factory(olga.rawValue, container).create(PersonViewModel::class.java)
        settle { page.state.value.relations?.against != null }
        val against = page.state.value.relations!!.against!!
        // These values match Ben's side losing 2-6 in the first tournament and winning 6-3 in the
        // second. That gives one win, no tie, one loss, and a difference of -4 + 3 = -1; the other
        // sign combinations give +7, +1 or -7.
        assertEquals(listOf(1, 0, 1, -1), listOf(against.wins, against.ties, against.losses, against.aggregatePointDiff))

        // The details carry surrounding spaces; the assertion below expects them stored trimmed.
        page.sendReport(OnePadelReportReason.NO_SHOW, "  Did not come  ", alsoBlock = false, name = "Olga") {}
        settle { page.report.value.thanks }
        // single() also fails if the send produced no row or more than one.
        val report = stub.db["reports"].single()
        // person_id is compared with Olga's raw id in lower case, reason with the wire name
        // no_show.
        assertEquals(listOf(olga.rawValue.lowercase(), "no_show", "Did not come"),
            listOf("person_id", "reason", "details").map { (report[it] as JsonPrimitive).content })
    }
}
