/*
 * An end-to-end test on a BackendStub with two devices. The organizer creates a series and a date.
 * Ben signs up on the player device and joins the date, and the organizer's session publishes one
 * live round. The player's agenda is built from that state and handed to LiveFollowAutopilot,
 * which posts a notification. The test checks the notification's text and that its tap link
 * classifies as an invite to the same date.
 */
package com.tellarex.app.platform.live

import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.tellarex.app.platform.account.SharedPreferencesKeyValueStore
import com.tellarex.app.settle
import com.tellarex.app.ui.shell.OnePadelDeepLinks
import com.tellarex.app.ui.shell.OnePadelIncomingLink
import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.backend.TournamentOccurrenceDraft
import com.tellarex.core.backend.TournamentSeriesDraft
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.live.LiveFollowingPublisher
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaPeople
import com.tellarex.core.series.ConvocatoriaPerson
import com.tellarex.core.series.ConvocatoriaRoute
import com.tellarex.core.series.ConvocatoriasStore
import com.tellarex.core.series.SupabaseSeriesSyncClient
import com.tellarex.core.store.InMemoryDocumentStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.core.sync.MemoryPrefs
import com.tellarex.core.sync.OrganizerLiveSource
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import com.tellarex.core.sync.organizerSession
import com.tellarex.core.sync.signUp
import com.tellarex.engine.PersonID
import com.tellarex.watchlink.LiveWatchFollow
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BackendStub

/** Live following on the player's phone: the live round's notification, and its tap opens the date it follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveFollowNotificationTest {
    /**
     * A plain Application, so the app's own container is not created and every part is built by
     * hand.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates one instance per test, so each test gets its own stub, which stop closes.
     */
    private val stub = BackendStub.start()
    /**
     * With SupervisorJob, one failing child does not cancel the rest. The publisher and session
     * run on Default, while the autopilot runs on Main.immediate like app code.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After
    fun stop() {
        // Both scopes are cancelled before the stub closes, so no coroutine started by the test
        // still calls it afterwards.
        appScope.cancel()
        background.cancel()
        stub.close()
    }

    @Test
    fun playerLiveNotificationOpensTheFollowedDate() {
        // Two devices on the same stub, each with its own sign-in.
        val organizer = stub.device()
        val player = stub.device()
        // A single runBlocking returns Ben's id and the one date the organizer made.
        val (ben, occurrence) = runBlocking {
            organizer.signUp(stub, "olga@example.com", "Olga")
            val ben = player.signUp(stub, "ben@example.com", "Ben")
            val series = TournamentSeriesDraft(title = "Padel Friday", timeZoneIdentifier = "Europe/Madrid")
            organizer.sync.createSeries(series, organizer.authStore.currentUserId!!)
            // The date is set one hour after now, with capacity for 8.
            organizer.sync.createOccurrence(TournamentOccurrenceDraft(seriesId = series.id,
                startsAt = Instant.now().plusSeconds(3_600), timeZoneIdentifier = "Europe/Madrid", capacity = 8))
            // single() fails the test if the organizer finds anything but exactly one date.
            ben to organizer.sync.fetchMyOccurrences().single()
        }
        // The smallest ConvocatoriaPeople that works here: it knows Ben's id, suggests nobody and
        // remembers nothing.
        val people = object : ConvocatoriaPeople {
            override val myPersonId = ben
            override fun suggestions(matching: String?, excluding: Set<PersonID>, limit: Int) = emptyList<ConvocatoriaPerson>()
            override fun rememberAccount(id: PersonID, name: String?) {}
        }
        // Built on the player's sync, so the load and join below act as Ben.
        val client = SupabaseSeriesSyncClient(player.sync, player.manualEntries, player.occurrenceInvites)
        val agenda = runBlocking {
            // Opens the date by its id and share token, then joins it, so Ben is on the date
            // before the round is published.
            ConvocatoriaDetailStore(ConvocatoriaRoute(occurrence.id, occurrence.shareToken), client, player.authStore, people)
                .apply { load(); join() }
            // The organizer's first round of two is ready, with Ben on court.
            val docs = InMemoryDocumentStore()
            // Two rounds and four players. Only Ben carries a personID, which ties his seat to his
            // account.
            val session = organizerSession(docs, TournamentHistoryStore(docs), background, rounds = 2,
                players = listOf("Ana", "Bea", "Carla").map { PlayerInput(name = it) } + PlayerInput(name = "Ben", personID = ben))
            // automaticTicks is off, so the single explicit tick publishes exactly one state:
            // round 1.
            LiveFollowingPublisher(OrganizerLiveSource(session), occurrence.id, organizer.live, MemoryPrefs(), background,
                automaticTicks = false).apply { start() }.tick()
            // The agenda is computed after the tick, so it can include the live round that was
            // just published.
            ConvocatoriasStore(client, player.authStore, people).apply { loadMyConvocatorias() }.state.value.agenda(Instant.now())
        }

        val autopilot = LiveFollowAutopilot(
            context = app, client = player.live, timerClient = player.liveTimer, watch = { null },
            followMessage = { occurrenceId, token, personId, title, startsAt ->
                LiveWatchFollow(supabaseUrl = player.config.supabaseUrl, anonKey = player.config.supabaseAnonKey,
                    occurrenceId = occurrenceId, shareToken = token, personId = personId, title = title,
                    viewerName = "Ben", startsAtEpochMillis = startsAt?.toEpochMilli())
            },
            profile = { ben.rawValue to "Ben" },
            prefs = SharedPreferencesKeyValueStore(app), dialect = { OnePadelDialect.of(Locale.getDefault()) },
            scope = appScope, isEnabled = true,
        )
        // The notification is posted asynchronously on appScope, so settle polls until one exists.
        autopilot.update(agenda)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        settle { notifications.allNotifications.isNotEmpty() }
        val notice = notifications.allNotifications.single()
        // Round 1 of the 2 rounds set above, with Ben on court 1.
        assertEquals("Ronda 1 de 2 · Pista 1", notice.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // The tap's saved Intent carries the deep link as its data URI.
        val link = shadowOf(notice.contentIntent).savedIntent.data.toString()
        // The date the autopilot follows, taken from the same agenda at the current time.
        val date = agenda.liveFollowCandidate(Instant.now())!!
        // Both ids pass through canonicalUuid, so the comparison does not depend on how each UUID
        // is written. The link must classify back to an Invite for this occurrence and share
        // token.
        assertEquals(OnePadelIncomingLink.Invite(ConvocatoriaInvite(canonicalUuid(occurrence.id)!!, canonicalUuid(date.shareToken))),
            OnePadelDeepLinks.classify(link))
        // Stopped here, before @After cancels the scopes it runs on.
        autopilot.stop()
    }
}
