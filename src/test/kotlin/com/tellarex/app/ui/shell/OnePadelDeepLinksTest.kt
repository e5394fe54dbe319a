/*
 * Checks that OnePadelDeepLinks.classify turns each link the app builds back into the matching
 * OnePadelIncomingLink. This covers tournament, guest result, invite and friend links, each
 * carrying the same id or token. A link on another host comes back as Unsupported with its text
 * unchanged.
 */
package com.tellarex.app.ui.shell

import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.sync.OnePadelResultLinks
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

/** The links the app builds and shares come back, when opened, as the thing they name. */
class OnePadelDeepLinksTest {
    @Test
    fun builtLinksRoundTripAndForeignHostsAreUnsupported() {
        // Random uppercase UUIDs vary each run, and equality with the classified value shows the
        // id comes back in the case it was given.
        val id = UUID.randomUUID().toString().uppercase()
        val token = UUID.randomUUID().toString().uppercase()
        assertEquals(OnePadelIncomingLink.Tournament(id), OnePadelDeepLinks.classify(OnePadelResultLinks.tournament(id)))
        assertEquals(OnePadelIncomingLink.GuestResult(token), OnePadelDeepLinks.classify(OnePadelResultLinks.guestResult(token)))
        val invite = ConvocatoriaInvite(id, token)
        assertEquals(OnePadelIncomingLink.Invite(invite), OnePadelDeepLinks.classify(invite.linkText))
        assertEquals(OnePadelIncomingLink.Friend(id), OnePadelDeepLinks.classify("https://tellarex.com/amigo/$id"))
        // Only the host differs in meaning here, so the whole text is returned inside Unsupported.
        val foreign = "https://elsewhere.example/torneo?id=$id"
        assertEquals(OnePadelIncomingLink.Unsupported(foreign), OnePadelDeepLinks.classify(foreign))
    }
}
