/*
 * Checks the invitation shown on the welcome screen as one occurrence fills up and is then
 * cancelled. An organizer creates a one-place occurrence, and a device that never signs up fetches
 * its invitation preview, which OnePadelWelcomeLink.from maps. The guest first sees Join with one
 * spot, then Request spot once another player has registered, then Failed after cancellation. A
 * backend built after the backend URL property is cleared gives None.
 */
package com.tellarex.core.welcome

import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.backend.TournamentOccurrenceDraft
import com.tellarex.core.backend.TournamentSeriesDraft
import com.tellarex.core.sync.MemorySessions
import com.tellarex.core.sync.device
import com.tellarex.core.sync.signUp
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import com.tellarex.core.sync.close
import stubs.BackendStub

/** The welcome screen's invitation, as WelcomeViewModel derives it from the invitation preview. */
class OnePadelWelcomeLinkTest {
    private val stub = BackendStub.start()

    /**
     * Fetches the preview through this backend, then maps it exactly as the welcome screen does.
     */
    private suspend fun SupabaseBackend.welcome(invite: ConvocatoriaInvite) = OnePadelWelcomeLink.from(invitationPreview.fetch(invite))

    @After
    fun stop() {
        stub.close()
    }

    @Test
    fun lastSpotOffersJoinThenAFullGameARequestAndACancelledOneNothing() = runBlocking {
        val organizer = stub.device()
        organizer.signUp(stub, "olga@example.com", "Olga")
        val series = TournamentSeriesDraft(title = "Padel Friday", timeZoneIdentifier = "Europe/Madrid")
        organizer.sync.createSeries(series, organizer.authStore.currentUserId!!)
        // Capacity 1 means a single registration fills it; the start is a day ahead, 86,400 s.
        organizer.sync.createOccurrence(TournamentOccurrenceDraft(seriesId = series.id,
            startsAt = Instant.now().plusSeconds(86_400), timeZoneIdentifier = "Europe/Madrid", capacity = 1))
        val occurrence = organizer.sync.fetchMyOccurrences().single()
        val invite = ConvocatoriaInvite(occurrence.id, occurrence.shareToken)
        val guest = stub.device()

        val open = guest.welcome(invite) as OnePadelWelcomeLink.Invitation
        assertEquals(OnePadelWelcomeAction.JOIN, open.action)
        assertEquals(OnePadelWelcomeSpots.One, open.spots)

        // A third device signs up as Ben and takes the only place.
        stub.device().apply { signUp(stub, "ben@example.com", "Ben") }.sync.registerForOccurrence(occurrence.id, occurrence.shareToken)
        val full = guest.welcome(invite) as OnePadelWelcomeLink.Invitation
        assertEquals(OnePadelWelcomeAction.REQUEST_SPOT, full.action)
        assertEquals(OnePadelWelcomeSpots.Full, full.spots)

        organizer.sync.cancelOccurrence(occurrence.id)
        assertEquals(OnePadelWelcomeLink.Failed, guest.welcome(invite))
        // With the backend URL property cleared, a backend built afresh is expected to give None
        // for the same invite.
        System.clearProperty("tellarex.backend.url")
        assertEquals(OnePadelWelcomeLink.None, SupabaseBackend(MemorySessions()).welcome(invite))
    }
}
