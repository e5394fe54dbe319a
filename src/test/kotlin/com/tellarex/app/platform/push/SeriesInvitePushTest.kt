/*
 * Runs on the real OnePadelApplication, with its backend pointed at a stub shared by the class.
 * Olga creates a date from a separate device, and Ben signs up through the app's own container. An
 * invite push is then delivered to a service that Robolectric creates. Sending the notification's
 * first action must remove the notification and put Ben on the roster that Olga fetches.
 */
package com.tellarex.app.platform.push

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.createDate
import com.tellarex.app.feature.convocatoria.inviteLink
import com.tellarex.app.feature.convocatoria.onMain
import com.tellarex.app.feature.convocatoria.plays
import com.tellarex.app.settle
import com.tellarex.app.startStubForTheApp
import com.tellarex.core.series.SupabaseSeriesSyncClient
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import com.tellarex.core.sync.signUp
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/**
 * A `series_invite` push: the service shows it with its join and can't actions, and the join action, sent to the
 * receiver as Android sends it, puts the user on the date's roster on the server and removes the notification.
 */
@RunWith(RobolectricTestRunner::class)
class SeriesInvitePushTest {
    /**
     * The stub starts once for the class, before Robolectric builds the application that reads its
     * backend setting, and stops after the last test.
     */
    companion object {
        private lateinit var stub: BackendStub

        @BeforeClass @JvmStatic
        fun pointAtTheStub() { stub = startStubForTheApp() }

        @AfterClass @JvmStatic
        fun stopTheStub() = stub.close()
    }

    @Test
    fun joinActionOfTheInviteNotificationPutsTheUserOnTheRoster() {
        // The application here is OnePadelApplication, so the app's container and backend take
        // part in the test.
        val app = ApplicationProvider.getApplicationContext<OnePadelApplication>()
        // Olga's device is separate from the app, so the date exists on the server before Ben is
        // involved.
        val olga = stub.device()
        val date = runBlocking {
            olga.signUp(stub, "olga@example.com", "Olga")
            olga.plays().createDate()
        }
        // Signs Ben in through the app's backend on the main thread, so the app's session is his
        // when the receiver acts. It returns his id.
        val ben = app.container.onMain { app.container.backend.signUp(stub, "ben@example.com", "Ben") }

        // The data payload carries the kind and the invite link built from the date, which the
        // join action needs.
        val push = RemoteMessage.Builder("fcm").setMessageId("invite-1").setData(mapOf(
            "kind" to "series_invite", "title" to "Olga te invita", "body" to "Reta del jueves", "link" to inviteLink(date),
        )).build()
        // create() runs the service's onCreate before the message arrives, as delivery would.
        Robolectric.buildService(OnePadelPushService::class.java).create().get().onMessageReceived(push)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = notifications.allNotifications.single()
        // The order is checked, so the first action must be join, which is the one sent below.
        assertEquals(listOf(app.getString(R.string.push_action_join), app.getString(R.string.push_action_decline)),
            shown.actions.map { it.title.toString() })

        // The PendingIntent is sent as Android would send it. The work finishes asynchronously, so
        // settle waits until the notification is gone.
        shown.actions.first().actionIntent.send()
        settle { notifications.allNotifications.isEmpty() }
        val roster = runBlocking {
            // The roster is read from Olga's side, so it shows the server's state and not the
            // app's local copy.
            SupabaseSeriesSyncClient(olga.sync, olga.manualEntries, olga.occurrenceInvites).fetchOccurrenceRoster(date.occurrenceId)
        }
        // Both sides are lowercased, so the comparison does not depend on UUID letter case.
        assertEquals(listOf(ben.rawValue.lowercase()), roster.map { it.personId?.lowercase() })
    }
}
