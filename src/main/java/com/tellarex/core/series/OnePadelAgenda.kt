package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceRegistrationStatus
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.canonicalUuid
import java.time.Duration
import java.time.Instant
import java.util.Locale

/** The player's convocatorias, split into upcoming, past and organized. */
data class OnePadelAgenda(
    val upcoming: List<OnePadelAgendaItem>,
    val past: List<OnePadelAgendaItem>,
    val organized: List<OnePadelAgendaItem>
) {
    /**
     * The organizer's own occurrences, keyed by occurrence id → share token. Upcoming
     * and past both count.
     */
    val organizerInvites: Map<String, String?>
        get() = (upcoming + past)
            .filter { it.isOrganizer }
            .associate { it.occurrenceId to it.shareToken }

    /** The soonest occurrence that follows live automatically, or null. */
    fun liveFollowCandidate(now: Instant): OnePadelAgendaItem? =
        (upcoming + past)
            .filter { it.followsLiveAutomatically(now) }
            .minByOrNull { it.startsAt ?: Instant.MAX }

    /**
     * Scheduled occurrences the player holds a confirmed place in (not as organizer)
     * that start within [WATCH_UPCOMING_DAYS] days or are still inside the start window,
     * one per occurrence id (case-insensitive), soonest first, capped at
     * [WATCH_UPCOMING_LIMIT].
     */
    fun watchUpcoming(now: Instant): List<OnePadelAgendaItem> =
        (upcoming + past)
            .filter {
                it.place == OnePadelAgendaItem.Place.CONFIRMED && !it.isOrganizer &&
                    it.occurrenceStatus == TournamentOccurrenceStatus.SCHEDULED
            }
            .filter {
                val start = it.startsAt ?: return@filter false
                // Scans past too, because an occurrence that has already started sits in past but
                // may still be inside the start window. The start must lie between now minus
                // CLOSES_AFTER and now plus 7 days, both ends inclusive. Ids that differ only in
                // case are separate map entries, so the case-insensitive dedup keeps the first one
                // in upcoming-then-past order.
                !start.plus(ConvocatoriaStartWindow.CLOSES_AFTER).isBefore(now) &&
                    !start.isAfter(now.plus(Duration.ofDays(WATCH_UPCOMING_DAYS)))
            }
            .distinctBy { it.occurrenceId.lowercase(Locale.ROOT) }
            .sortedBy { it.startsAt }
            .take(WATCH_UPCOMING_LIMIT)

    companion object {
        /** How many days ahead [watchUpcoming] looks. */
        const val WATCH_UPCOMING_DAYS: Long = 7

        /** At most this many occurrences come out of [watchUpcoming]. */
        const val WATCH_UPCOMING_LIMIT = 5

        // Shared instance; its lists are empty and read-only.
        val EMPTY = OnePadelAgenda(emptyList(), emptyList(), emptyList())

        /**
         * Merges the occurrences the player has any link to by occurrence id, so the same
         * occurrence never appears twice, and splits the agenda into what lies ahead, what
         * is behind and what the player organizes. A row without an id has nothing to be
         * merged by — it is skipped.
         */
        @Suppress("CyclomaticComplexMethod")
        fun build(
            organized: List<OrganizedConvocatoria>,
            joined: List<JoinedConvocatoria>,
            followed: List<FollowedConvocatoria>,
            now: Instant,
            manual: List<ManualConvocatoria> = emptyList(),
            invited: List<InvitedConvocatoria> = emptyList()
        ): OnePadelAgenda {
            // Source order matters. Organized rows go first and take their own values outright.
            // Every later source only fills fields still null, except where a field is set
            // unconditionally: the joined registration, the followed flag, and the invited
            // inviters.
            val byId = LinkedHashMap<String, OnePadelAgendaItem>()

            for (row in organized) {
                val id = row.occurrenceId ?: continue
                val existing = byId[id]
                // The occurrence's capacity, status, recurrence and time zone come only from the
                // organizer row. A duplicate organized row for the same id replaces them.
                byId[id] = OnePadelAgendaItem(
                    occurrenceId = id,
                    title = row.displayTitle,
                    startsAt = row.startsAt ?: existing?.startsAt,
                    capacity = row.occurrence.capacity,
                    occurrenceStatus = row.occurrence.status,
                    isOrganizer = true,
                    registration = existing?.registration,
                    isFollowing = existing?.isFollowing ?: false,
                    shareToken = row.invite?.shareToken
                        ?: row.occurrence.shareToken.canonicalUuid(),
                    site = row.site ?: existing?.site,
                    takenCount = row.takenCount ?: existing?.takenCount,
                    recurrence = row.recurrence,
                    seriesId = row.seriesId ?: existing?.seriesId,
                    registrationOpensAt = row.registrationOpensAt ?: existing?.registrationOpensAt,
                    timeZone = row.occurrence.timeZone
                )
            }

            for (row in joined) {
                val id = row.occurrenceId ?: continue
                val existing = byId[id]
                // Registration always comes from this row, including CANCELLED, so a later joined
                // row for the same id overwrites an earlier one. seriesId is never taken from a
                // joined row.
                byId[id] = OnePadelAgendaItem(
                    occurrenceId = id,
                    title = existing?.title ?: row.title,
                    startsAt = existing?.startsAt ?: row.startsAt,
                    capacity = existing?.capacity ?: row.capacity,
                    occurrenceStatus = existing?.occurrenceStatus ?: row.occurrenceStatus,
                    isOrganizer = existing?.isOrganizer ?: false,
                    registration = row.registration.status,
                    isFollowing = existing?.isFollowing ?: false,
                    shareToken = existing?.shareToken,
                    site = existing?.site ?: row.site,
                    takenCount = existing?.takenCount ?: row.takenCount,
                    recurrence = existing?.recurrence ?: row.recurrence,
                    seriesId = existing?.seriesId,
                    registrationOpensAt = existing?.registrationOpensAt ?: row.registrationOpensAt,
                    timeZone = existing?.timeZone ?: row.timeZone
                )
            }

            // Manual entries count as confirmed unless a live registration is already known;
            // when nothing else places the player there, the entry's organizer is the signer.
            for (row in manual) {
                val id = row.occurrenceId ?: continue
                val existing = byId[id]
                // A cancelled registration counts as none, so the manual entry brings the player
                // back as CONFIRMED.
                val registration = existing?.registration
                    ?.takeIf { it != OccurrenceRegistrationStatus.CANCELLED }
                byId[id] = OnePadelAgendaItem(
                    occurrenceId = id,
                    title = existing?.title ?: row.title,
                    startsAt = existing?.startsAt ?: row.startsAt,
                    capacity = existing?.capacity ?: row.capacity,
                    occurrenceStatus = existing?.occurrenceStatus ?: row.occurrenceStatus,
                    isOrganizer = existing?.isOrganizer ?: false,
                    registration = registration ?: OccurrenceRegistrationStatus.CONFIRMED,
                    isFollowing = existing?.isFollowing ?: false,
                    shareToken = existing?.shareToken,
                    site = existing?.site ?: row.site,
                    takenCount = existing?.takenCount ?: row.takenCount,
                    recurrence = existing?.recurrence ?: row.recurrence,
                    seriesId = existing?.seriesId ?: row.seriesId,
                    registrationOpensAt = existing?.registrationOpensAt ?: row.registrationOpensAt,
                    signedUpBy = if (registration == null && existing?.isOrganizer != true) {
                        row.entry.organizer
                    } else {
                        null
                    },
                    timeZone = existing?.timeZone ?: row.timeZone
                )
            }

            for (row in followed) {
                val id = row.occurrenceId ?: continue
                val existing = byId[id]
                byId[id] = OnePadelAgendaItem(
                    occurrenceId = id,
                    title = existing?.title ?: row.displayTitle,
                    startsAt = existing?.startsAt ?: row.startsAt,
                    capacity = existing?.capacity
                        ?: row.occurrence.capacity.takeUnless { row.occurrence.isRosterHidden },
                    occurrenceStatus = existing?.occurrenceStatus ?: row.occurrence.status,
                    isOrganizer = existing?.isOrganizer ?: false,
                    registration = existing?.registration,
                    isFollowing = true,
                    shareToken = existing?.shareToken,
                    site = existing?.site ?: row.site,
                    takenCount = existing?.takenCount ?: row.occurrence.confirmedCount,
                    recurrence = existing?.recurrence ?: row.recurrence,
                    seriesId = existing?.seriesId ?: row.seriesId,
                    registrationOpensAt = existing?.registrationOpensAt ?: row.registrationOpensAt,
                    signedUpBy = existing?.signedUpBy,
                    timeZone = existing?.timeZone ?: row.occurrence.timeZone
                )
            }

            // The inviters are shown only when nothing else already places the player on
            // the occurrence (a live registration, organizing it, or a signer).
            for (row in invited) {
                val id = row.occurrenceId ?: continue
                val existing = byId[id]
                // Must be read from the merged entry before it is replaced below. A CANCELLED
                // registration does not count as placing the player.
                val placedOnAgenda =
                    (existing?.registration != null &&
                        existing.registration != OccurrenceRegistrationStatus.CANCELLED) ||
                        existing?.isOrganizer == true ||
                        existing?.signedUpBy != null
                byId[id] = OnePadelAgendaItem(
                    occurrenceId = id,
                    title = existing?.title ?: row.title,
                    startsAt = existing?.startsAt ?: row.startsAt,
                    capacity = existing?.capacity ?: row.capacity,
                    occurrenceStatus = existing?.occurrenceStatus ?: row.occurrenceStatus,
                    isOrganizer = existing?.isOrganizer ?: false,
                    registration = existing?.registration,
                    isFollowing = existing?.isFollowing ?: false,
                    shareToken = existing?.shareToken ?: row.shareToken,
                    site = existing?.site ?: row.site,
                    takenCount = existing?.takenCount ?: row.takenCount,
                    recurrence = existing?.recurrence ?: row.recurrence,
                    seriesId = existing?.seriesId ?: row.seriesId,
                    registrationOpensAt = existing?.registrationOpensAt ?: row.registrationOpensAt,
                    signedUpBy = existing?.signedUpBy,
                    timeZone = existing?.timeZone ?: row.timeZone,
                    invitedBy = if (placedOnAgenda) emptyList() else row.invite.inviters
                )
            }

            // An occurrence the player cancelled leaves the agenda unless another source
            // (organized, manual, followed or invited) still links the player to it.
            val cancelled = joined.filter { it.registration.status == OccurrenceRegistrationStatus.CANCELLED }
                .mapNotNull { it.occurrenceId }
                .toSet() - organized.mapNotNull { it.occurrenceId }
                .toSet() - manual.mapNotNull { it.occurrenceId }.toSet() - followed
                .mapNotNull { it.occurrenceId }.toSet() - invited.mapNotNull { it.occurrenceId }.toSet()
            // The cancelled set is built from the raw joined list, so an id with any cancelled
            // joined row is dropped here. This holds even if another joined row for that id was
            // not cancelled, unless another source lists the id.
            val entries = byId.values.filter { it.occurrenceId !in cancelled }

            // Undated rows sort last in both directions; the id tiebreak makes equal dates
            // order deterministically.
            val byPlacement = compareBy<OnePadelAgendaItem>(
                { it.startsAt ?: Instant.MAX },
                { it.occurrenceId }
            )
            // Undated rows would sort last here too, but isPast keeps them out of past, so this
            // only matters for surrogate selection.
            val backwards = compareByDescending<OnePadelAgendaItem> { it.startsAt ?: Instant.MIN }
                .thenBy { it.occurrenceId }

            // Organized list: every upcoming organized occurrence, plus, for each recurring
            // series without an upcoming one, its most recent past occurrence. Past one-off
            // occurrences are left out.
            val organizedRows = entries.filter { it.isOrganizer }
            val organizedUpcoming = organizedRows.filterNot { it.isPast(now) }.sortedWith(byPlacement)
            val upcomingSeries = organizedUpcoming.mapNotNull { it.seriesId }.toSet()
            val surrogates = LinkedHashMap<String, OnePadelAgendaItem>()
            for (row in organizedRows) {
                // Undated rows never count as past, so they stay among the upcoming organized rows
                // and never become a series surrogate. One-off occurrences have no series to stand
                // in for.
                if (!row.isPast(now) || row.recurrence == OnePadelRecurrence.ONCE) continue
                val series = row.seriesId ?: continue
                // A series with any upcoming or undated organized occurrence needs no surrogate.
                if (series in upcomingSeries) continue
                val champion = surrogates[series]
                // Keeps the row that sorts first in the descending order: the latest start wins,
                // and on equal starts the smaller id wins. Ids are unique keys here, so the
                // comparison is never zero.
                if (champion == null || backwards.compare(champion, row) >= 0) surrogates[series] = row
            }

            // upcoming and past split entries with no overlap. An undated occurrence always lands
            // in upcoming.
            val upcoming = entries.filterNot { it.isPast(now) }.sortedWith(byPlacement)
            val past = entries.filter { it.isPast(now) }.sortedWith(backwards)
            return OnePadelAgenda(
                upcoming = upcoming,
                past = past,
                organized = organizedUpcoming + surrogates.values.sortedWith(backwards)
            )
        }

        // Strict comparison: an occurrence starting exactly at now is still upcoming.
        private fun OnePadelAgendaItem.isPast(now: Instant): Boolean =
            startsAt != null && startsAt.isBefore(now)
    }
}
