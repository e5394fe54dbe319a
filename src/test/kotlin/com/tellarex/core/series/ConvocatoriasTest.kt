/*
 * Runs convocatoria flows end to end against the stub backend. Each Account is a SupabaseBackend
 * signed up with the emailed code and a published profile, plus a series client and a
 * ConvocatoriaPeople that offers no suggestions. ConvocatoriasStore creates dates and builds the
 * Play agenda, while a ConvocatoriaDetailStore loaded on a route handles joining, leaving,
 * hand-written entries and name conflicts for one date. The organizer opens routes with
 * isOrganizer set; players open them with the share token. The tests cover capacity and waitlist
 * promotion, name clashes and a registration opening time.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OccurrenceRegistrationRule
import com.tellarex.core.backend.OccurrenceRegistrationStatus.CONFIRMED
import com.tellarex.core.backend.OccurrenceRegistrationStatus.WAITLISTED
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.engine.PersonID
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.tellarex.core.sync.MemorySessions
import com.tellarex.core.sync.close
import stubs.BackendStub

/** Convocatorias through the stores as AppContainer joins them, against the backend replacement. */
class ConvocatoriasTest {
    /** One signed-in person with the app's series client and people. */
    private class Account(val backend: SupabaseBackend, person: PersonID) {
        /**
         * The series client joins the backend's sync, manual-entry and invite parts.
         */
        val client = SupabaseSeriesSyncClient(backend.sync, backend.manualEntries, backend.occurrenceInvites)
        /**
         * Fixes myPersonId to the account's profile and ignores remembered accounts.
         */
        val people = object : ConvocatoriaPeople {
            override val myPersonId = person
            override fun suggestions(matching: String?, excluding: Set<PersonID>, limit: Int) = emptyList<ConvocatoriaPerson>()
            override fun rememberAccount(id: PersonID, name: String?) {}
        }
        /**
         * A new store on each call, so data already on the backend appears only after it is
         * loaded.
         */
        fun plays() = ConvocatoriasStore(client, backend.authStore, people)
        /**
         * Loads before returning, so the caller sees the date's current state at once.
         */
        suspend fun open(route: ConvocatoriaRoute) =
            ConvocatoriaDetailStore(route, client, backend.authStore, people).apply { load() }
    }

    private val stub = BackendStub.start()
    /**
     * The system zone is used both for drafts and for the expected opening time, so the two agree.
     */
    private val zone = ZoneId.systemDefault()

    private suspend fun account(email: String, name: String): Account {
        // The URL and key are set before SupabaseBackend is built, as BackendStub.device does.
        System.setProperty("tellarex.backend.url", stub.url)
        System.setProperty("tellarex.backend.anonKey", stub.anonKey)
        val backend = SupabaseBackend(MemorySessions())
        backend.auth.signUp(email, "secret-pass")
        // The code is read from the stub; the !! fails the test if no code was sent.
        val session = backend.auth.verifySignupCode(email, stub.lastCode(email)!!)
        backend.authStore.signIn(session.userId, session.accessToken, session.refreshToken, session.provider)
        // The PersonID returned by the profile upload becomes the account's myPersonId.
        return Account(backend, backend.sync.uploadProfile(PersonID(), name, null, null, session.userId))
    }

    /** The organizer's new date as the Play agenda lists it. */
    private suspend fun Account.create(draft: ConvocatoriaCreateDraft): OnePadelAgendaItem {
        val plays = plays()
        // Creation must report success, and the organized list must then hold exactly this one
        // date.
        assertTrue(plays.createSeriesAndOccurrence(draft))
        return plays.state.value.agenda(Instant.now()).organized.single()
    }

    /**
     * A one-off date with the given capacity, starting from the initial draft at the current time.
     */
    private fun draft(capacity: Int) =
        ConvocatoriaCreateDraft.initial(Instant.now(), zone).copy(capacity = capacity, recurrence = OnePadelRecurrence.ONCE)

    @After
    fun stop() {
        stub.close()
    }

    @Test
    fun playersTakeTheFreePlacesThenTheWaitlistMovesUp() = runBlocking {
        val olga = account("olga@example.com", "Olga")
        // Two places.
        val date = olga.create(draft(capacity = 2))
        assertEquals(OnePadelAgendaItem.Place.ORGANIZER, date.place)
        val link = ConvocatoriaRoute(date.occurrenceId, date.shareToken)

        // Ana takes the first place.
        val ana = account("ana@example.com", "Ana").open(link).apply { join() }
        assertEquals(CONFIRMED, ana.state.value.myRegistration?.status)
        // A place written in by hand counts like a registration.
        assertTrue(olga.open(ConvocatoriaRoute(date.occurrenceId, isOrganizer = true)).addManualEntry("Zoe", null))
        val benAccount = account("ben@example.com", "Ben")
        // Zoe's hand-written entry took the second place, so Ben goes on the waitlist.
        val ben = benAccount.open(link).apply { join() }
        assertEquals(WAITLISTED, ben.state.value.myRegistration?.status)
        assertEquals(ConvocatoriaDetailFacts.PlaceControl.Holding(ConvocatoriaDetailFacts.MyPlace.WAITLISTED), ben.facts().placeControl)

        ana.leave()
        // Ben's store only reloads, so the promotion is already in the data it reads after Ana
        // leaves.
        ben.load()
        assertEquals(CONFIRMED, ben.state.value.myRegistration?.status)
        val benPlays = benAccount.plays().apply { loadMyConvocatorias() }
        // Ben's own agenda lists the date once, now as confirmed.
        assertEquals(listOf(date.occurrenceId to OnePadelAgendaItem.Place.CONFIRMED),
            benPlays.state.value.agenda(Instant.now()).upcoming.map { it.occurrenceId to it.place })
    }

    @Test
    fun handWrittenNamesMustBeFreeAndARepeatedNameHoldsTheStartUntilSettled() = runBlocking {
        val olga = account("olga@example.com", "Olga")
        val date = olga.create(draft(capacity = 2))
        val roster = olga.open(ConvocatoriaRoute(date.occurrenceId, isOrganizer = true))
        assertTrue(roster.addManualEntry("Ana", null))
        // " ana " clashes with "Ana", so the check ignores surrounding spaces and letter case.
        assertFalse(roster.addManualEntry(" ana ", null))
        assertEquals(ConvocatoriaError.of(OccurrenceManualEntryRule.NAME_TAKEN), roster.state.value.manualEntryError)

        // An account called Ana joins by the link: two people now share the name.
        account("ana@example.com", "Ana").open(ConvocatoriaRoute(date.occurrenceId, date.shareToken)).join()
        roster.load()
        // The account Ana and the hand-written Ana make one conflict.
        val conflict = roster.state.value.nameConflicts.single()
        // The conflict blocks the start.
        assertEquals(ConvocatoriaStartAvailability.NameConflicts(1), roster.facts().startAvailability)
        // With both Anas holding the two places, a new name is refused as full rather than as
        // taken.
        assertEquals(OccurrenceManualEntryRule.OCCURRENCE_FULL, roster.manualEntryProblem("Zoe"))
        val plays = olga.plays().apply { loadMyConvocatorias() }
        val item = plays.state.value.agenda(Instant.now()).upcoming.single()
        assertTrue(plays.state.value.hasNameConflict(item))
        // The organizer's notice counts the two people who share the name.
        assertEquals(listOf(date.occurrenceId to 2), plays.nameConflictNotices().map { it.occurrenceId to it.memberCount })

        // Marking them as homonyms clears the conflict, and the start becomes ready with two
        // players.
        roster.markHomonyms(conflict)
        assertEquals(emptyList<Any>(), roster.state.value.nameConflicts)
        assertEquals(ConvocatoriaStartAvailability.Ready(2), roster.facts().startAvailability)
    }

    @Test
    fun beforeTheOpeningNobodyGetsAPlaceAndTheDateTellsWhenItOpens() = runBlocking {
        val olga = account("olga@example.com", "Olga")
        // A weekly date nine days ahead with the suggested opening.
        val weekly = ConvocatoriaCreateDraft.initial(Instant.now().plus(Duration.ofDays(9)), zone)
            .copy(recurrence = OnePadelRecurrence.WEEKLY, opening = ConvocatoriaOpening.SUGGESTED)
        val date = olga.create(weekly)
        // The expected opening is 10:00 local time two days before the start date; a date on the
        // 19th opens on the 17th at 10:00.
        val opens = weekly.startsAt.atZone(zone).toLocalDate().minusDays(2).atTime(10, 0).atZone(zone).toInstant()
        assertEquals(opens, date.registrationOpensAt)

        val ben = account("ben@example.com", "Ben").open(ConvocatoriaRoute(date.occurrenceId, date.shareToken))
        assertEquals(ConvocatoriaDetailFacts.PlaceControl.OpensLater(opens), ben.facts().placeControl)
        // Joining before the opening leaves no registration and sets the NOT_OPEN error.
        ben.join()
        assertNull(ben.state.value.myRegistration)
        assertEquals(ConvocatoriaError.of(OccurrenceRegistrationRule.NOT_OPEN), ben.state.value.error)
    }
}
