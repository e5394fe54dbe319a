/*
 * Unit tests of OnePadelAgenda.build and ConvocatoriaCardModel.make, fed hand-built remote rows at
 * a fixed now, with no backend. id(n) turns a number into a UUID-shaped string and at(days)
 * offsets now by whole days. Organized rows carry the invite id 900 + n, and joined rows the
 * registration id 500 + n. The first test checks merging and the upcoming, past and organized
 * lists; the second checks which card status wins when several apply.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceRegistrationStatus
import com.tellarex.core.backend.OccurrenceRegistrationStatus.CANCELLED
import com.tellarex.core.backend.OccurrenceRegistrationStatus.CONFIRMED
import com.tellarex.core.backend.RemoteMyManualEntry
import com.tellarex.core.backend.RemoteMyOccurrenceInvite
import com.tellarex.core.backend.RemoteOccurrenceRegistration
import com.tellarex.core.backend.RemoteOrganizerOccurrence
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.model.OnePadelDialect
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The agenda's grouping: one row per date, what lies ahead, behind and organized, and each card's status. */
class OnePadelAgendaTest {
    /**
     * A fixed instant keeps every day offset, and so every ordering, repeatable.
     */
    private val now = Instant.parse("2025-03-10T12:00:00Z")
    /**
     * Zero-pads to twelve digits: id(5) is "00000000-0000-0000-0000-000000000005".
     */
    private fun id(n: Int) = "00000000-0000-0000-0000-%012d".format(n)
    private fun at(days: Long) = now.plus(Duration.ofDays(days))

    /**
     * Each organized date has four places, is SCHEDULED in UTC and uses the invite id 900 + n.
     */
    private fun organized(n: Int, series: Int, days: Long, recurrence: OnePadelRecurrence) = OrganizedConvocatoria(
        RemoteOrganizerOccurrence(id(n), id(series), at(days).toString(), "UTC", 4, TournamentOccurrenceStatus.SCHEDULED, id(900 + n)),
        "Series $series", recurrence = recurrence,
    )

    /**
     * Registration id 500 + n for occurrence id(n), with four places.
     */
    private fun joined(n: Int, days: Long, status: OccurrenceRegistrationStatus) = JoinedConvocatoria(
        RemoteOccurrenceRegistration(id(500 + n), id(n), "user", id(700), status), "Date $n", at(days), 4,
    )

    @Test
    fun mergesEachDateOnceAndSplitsUpcomingPastAndOrganized() {
        // Upcoming runs soonest first: 5 (+1 day), 1 (+2), 8 (+4), 9 (+5). Date 1 appears once
        // although it is both organized and joined.
        val agenda = OnePadelAgenda.build(
            organized = listOf(
                organized(1, 10, 2, OnePadelRecurrence.WEEKLY),
                organized(2, 20, -7, OnePadelRecurrence.WEEKLY),  // a recurring series with no date ahead
                organized(3, 20, -14, OnePadelRecurrence.WEEKLY),
                organized(4, 30, -7, OnePadelRecurrence.ONCE),    // a past one-off
            ),
            joined = listOf(joined(1, 2, CONFIRMED), joined(5, 1, CONFIRMED), joined(6, -1, CONFIRMED), joined(7, 3, CANCELLED),
                joined(8, 4, CANCELLED)),
            followed = emptyList(),
            now = now,
            manual = listOf(ManualConvocatoria(RemoteMyManualEntry(id(900), id(8), organizerName = " Eva "), "Manual", at(4))),
            invited = listOf(
                InvitedConvocatoria(RemoteMyOccurrenceInvite(id(5), inviterNames = listOf("Leo"))),
                InvitedConvocatoria(RemoteMyOccurrenceInvite(id(9), inviterNames = listOf(" Leo", "Leo", "Ana")), "Invited", at(5)),
            ),
        )
        // The cancelled date 7 leaves; 8 comes back through its manual entry, signed up by its organizer.
        assertEquals(listOf(id(5), id(1), id(8), id(9)), agenda.upcoming.map { it.occurrenceId })
        // Past runs most recent first: 6 (-1 day), then 2 and 4 (both -7, in input order), then 3
        // (-14).
        assertEquals(listOf(id(6), id(2), id(4), id(3)), agenda.past.map { it.occurrenceId })
        // Only 1 and 2 are kept: series 20 shows only its latest date, and the past one-off 4
        // drops out.
        assertEquals(listOf(id(1), id(2)), agenda.organized.map { it.occurrenceId })
        // Date 9's inviters " Leo", "Leo" and "Ana" come out trimmed and without the repeat; date
        // 5 shows none because the player is already confirmed there.
        val (five, one, eight, nine) = agenda.upcoming
        // Organizing date 1 sets its place, while the player's registration is still reported.
        assertEquals(OnePadelAgendaItem.Place.ORGANIZER to CONFIRMED, one.place to one.registration)
        // The manual entry's organizer name " Eva " is shown trimmed.
        assertEquals(OnePadelAgendaItem.Place.CONFIRMED to "Eva", eight.place to eight.signedUpBy)
        // Inviters show only where nothing else places the player.
        assertEquals(emptyList<String>() to listOf("Leo", "Ana"), five.invitedBy to nine.invitedBy)
        // Date 9 is only an invitation, so it has no registration.
        assertNull(nine.registration)
        // Invite ids are kept for every organized date, including the past dates and the older
        // date that the lists leave out.
        assertEquals(mapOf(id(1) to id(901), id(2) to id(902), id(3) to id(903), id(4) to id(904)), agenda.organizerInvites)
    }

    @Test
    fun cardStatusPutsTheDateBeforeThePlaceAndAPendingOpeningBeforeFull() {
        // Each card is for a date three days ahead with four places.
        fun status(registration: OccurrenceRegistrationStatus?, taken: Int, opens: Instant?,
                   occurrence: TournamentOccurrenceStatus = TournamentOccurrenceStatus.SCHEDULED) =
            ConvocatoriaCardModel.make(
                OnePadelAgendaItem(id(1), "Reta", at(3), 4, occurrence, false, registration, false, null,
                    takenCount = taken, registrationOpensAt = opens),
                OnePadelDialect.SPAIN, now, ZoneOffset.UTC,
            ).status
        // Full at 4 of 4, but the opening one day ahead comes first.
        assertEquals(ConvocatoriaCardModel.Status.OPENS_LATER, status(null, 4, at(1)))
        // Taken above capacity with the opening already reached shows FULL.
        assertEquals(ConvocatoriaCardModel.Status.FULL, status(null, 9, now))
        // A cancelled registration with 3 of 4 taken counts as not registered, so the date shows
        // OPEN.
        assertEquals(ConvocatoriaCardModel.Status.OPEN, status(CANCELLED, 3, null))
        // A confirmed registration outranks both the pending opening and the full count.
        assertEquals(ConvocatoriaCardModel.Status.CONFIRMED, status(CONFIRMED, 4, at(1)))
        // A cancelled date outranks the player's confirmed place.
        assertEquals(ConvocatoriaCardModel.Status.CANCELLED, status(CONFIRMED, 4, null, TournamentOccurrenceStatus.CANCELLED))
    }
}
