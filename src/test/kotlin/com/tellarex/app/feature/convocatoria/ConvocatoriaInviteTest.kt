/*
 * Checks the invite path end to end against the backend stub. The app's container signs up as
 * Olga, adds Ana as a friend and creates a one-off date. The invite sheet's view model then lists
 * that friend, sends to her and records her as invited. Finally Ana's own device loads its Play
 * store and must find the date upcoming, invited by Olga. Work on the app's container goes through
 * onMain so that it runs on the main looper, while Ana's device is driven with runBlocking.
 */
package com.tellarex.app.feature.convocatoria

import androidx.test.core.app.ApplicationProvider
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.startStubForTheApp
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import com.tellarex.core.sync.signUp
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/**
 * Inviting people to a date: the organizer picks a friend in the invite sheet's model and sends, and the friend's
 * Play agenda then lists the date, invited by the organizer.
 */
@RunWith(RobolectricTestRunner::class)
class ConvocatoriaInviteTest {
    companion object {
        private lateinit var stub: BackendStub

        @BeforeClass @JvmStatic
        fun pointAtTheStub() { stub = startStubForTheApp() }

        @AfterClass @JvmStatic
        fun stopTheStub() = stub.close()
    }

    @Test
    fun invitedFriendFindsTheDateInTheirAgenda() {
        val app = ApplicationProvider.getApplicationContext<OnePadelApplication>().container
        val ana = stub.device()
        val anaPerson = runBlocking { ana.signUp(stub, "ana@example.com", "Ana") }
        val date = app.onMain {
            app.backend.signUp(stub, "olga@example.com", "Olga")
            app.friends.add(anaPerson, "Ana", null, hasAccount = true)
            app.convocatoriasStore().createDate()
        }

        val sheet = ConvocatoriaInviteViewModel(app, date.occurrenceId)
        // Waits for the first state whose friend list is not empty; single() fails if anyone
        // besides Ana is listed.
        val friend = app.onMain { sheet.state.first { it.friends.isNotEmpty() }.friends.single() }
        sheet.toggle(friend)
        sheet.send()
        // Waits until a state has finished sending and carries a tally, so invited is read only
        // after the send has settled.
        app.onMain { sheet.state.first { !it.isSending && it.tally != null } }
        assertEquals(setOf(anaPerson), sheet.state.value.invited)

        val agenda = runBlocking { ana.plays().apply { loadMyConvocatorias() } }.state.value.agenda(Instant.now())
        // The equality on the whole list means Ana's upcoming agenda holds only this date, and its
        // only inviter is Olga.
        assertEquals(listOf(date.occurrenceId to listOf("Olga")), agenda.upcoming.map { it.occurrenceId to it.invitedBy })
    }
}
