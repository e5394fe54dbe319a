/*
 * Folds the route, the detail store's state, the viewer's identity and the passed-in clock and
 * zone into one immutable set of flags and small sealed choices for the convocatoria detail
 * screen. All the work happens in the companion's of, which derives values in a fixed order:
 * organizer status, the effective occurrence status, past-date and place, capacity, the
 * registration window, start availability, and then the flags built from them. Overline and
 * PlaceControl are each picked by the first matching branch of a when. Since now and zone are
 * parameters, the same inputs always yield equal facts.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.OccurrenceRegistrationStatus
import com.tellarex.core.backend.RemoteOccurrenceInvite
import com.tellarex.core.backend.SeriesFollowPolicy
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import com.tellarex.engine.PersonID
import java.time.Instant
import java.time.ZoneId

/**
 * Derived read-model for a convocatoria's detail screen, folded once from the
 * route and the detail store's state.
 */
data class ConvocatoriaDetailFacts(
    // Permissions & identity.
    val isOrganizer: Boolean,
    val name: RetaName.Display,
    val startsAt: Instant?,
    val occurrenceStatus: TournamentOccurrenceStatus?,
    val isScheduled: Boolean,
    val seriesId: String?,
    val recurrence: OnePadelRecurrence,
    // Place & capacity.
    val site: ConvocatoriaSite,
    val isEditableDate: Boolean,
    /** `null` when this player holds no place. */
    val myPlace: MyPlace?,
    val capacity: ConvocatoriaCapacityMeter?,
    val places: ConvocatoriaPlacesTally?,
    val isFull: Boolean,
    val isRosterFull: Boolean,
    // Invitations & controls.
    val invite: ConvocatoriaInvite?,
    val canEditRoster: Boolean,
    val canAddToRoster: Boolean,
    val showsFollowBell: Boolean,
    val isFollowing: Boolean,
    val registrationOpensAt: Instant?,
    val isRegistrationPending: Boolean,
    val isLockedForMe: Boolean,
    val hasPlaceOrInviteActions: Boolean,
    val isPastDate: Boolean = false,
    val placeControl: PlaceControl,
    // The start dance's state.
    val startAvailability: ConvocatoriaStartAvailability,
    val showsStart: Boolean,
    val showsLiveFollow: Boolean,
    val showsAlertsPrompt: Boolean,
    val canEditSite: Boolean,
    /** The line shown with the title; precedence in [of]. */
    val overline: Overline,
    // Results & date nav.
    /** Taken places, not counting my own confirmed one. */
    val othersSignedUp: Int,
    /** The result of my tournament for this occurrence, if any. */
    val result: ConvocatoriaResult?,
    val showsResultPending: Boolean,
    val isNextDate: Boolean = false,
    val canEditDate: Boolean = false,
    // Invitations & countdown.
    val canInvitePeople: Boolean = false,
    val showsStartCountdown: Boolean = false,
    val showsPlayNow: Boolean = false,
    val readsLive: Boolean = false,
    /** Names of those who invited this player; empty for organizers and place holders. */
    val pendingInviters: List<String> = emptyList(),
    /** All invitations for organizers, only the viewer's own otherwise. */
    val shownInvitations: List<RemoteOccurrenceInvite> = emptyList(),
    // Registration series.
    /** Organizer on a series whose follow policy is INVITED. */
    val offersSeriesInvite: Boolean = false,
    /** Whether only the organizer may invite to the series. */
    val invitesOrganizerOnly: Boolean = false,
    /** Organizer, authenticated, on a scheduled date that is not past. */
    val offersInvitesOrganizerOnly: Boolean = false,
    val priorityEnabled: Boolean = false,
    /** Organizer, authenticated, on a scheduled date of a recurring series. */
    val offersPriority: Boolean = false,
    val hasRegistrationOpening: Boolean = false,
    /** When the occurrence opens to the public; only known to organizers. */
    val publicOpensAt: Instant? = null,
) {
    // False whenever no occurrence is loaded, because of then defaults recurrence to ONCE.
    val isRecurring: Boolean get() = recurrence != OnePadelRecurrence.ONCE
    /** Whether someone invited this player. */
    val hasPendingInvite: Boolean get() = pendingInviters.isNotEmpty()

    /** Which place this player holds. */
    enum class MyPlace { CONFIRMED, WAITLISTED, REQUESTED }

    /**
     * The line shown with the title. Precedence:
     * - [Status]: the occurrence is no longer scheduled.
     * - [PlaysToday]: the occurrence starts today.
     * - [InvitedBy]: someone invited this player.
     * - [Invited]: arrived on a share link without a place.
     * - [Event]: otherwise.
     */
    sealed interface Overline {
        /**
         * Chosen for any status other than SCHEDULED, including the COMPLETED that of derives when
         * my tournament already exists.
         */
        data class Status(val status: TournamentOccurrenceStatus) : Overline
        data object PlaysToday : Overline
        /**
         * Carries pendingInviters, which of has already emptied for organizers and for players
         * holding a place.
         */
        data class InvitedBy(val names: List<String>) : Overline
        /**
         * Needs a share token on the route itself, no place and no organizer role; a token found
         * only on the occurrence does not count.
         */
        data object Invited : Overline
        data object Event : Overline
    }

    /** The place action offered to this player. Precedence in [of]. */
    sealed interface PlaceControl {
        /** This player already holds [place]. */
        data class Holding(val place: MyPlace) : PlaceControl

        /** A place can be taken; [isWaitlist] when the occurrence is full. */
        data class Join(
            val isWaitlist: Boolean,
            val isSecondary: Boolean,
            val showsDecline: Boolean = false,
            val asksForPlace: Boolean = false,
        ) : PlaceControl

        /** Registration opens at [opensAt]. */
        data class OpensLater(
            val opensAt: Instant,
            val showsDecline: Boolean = false,
        ) : PlaceControl

        /** No occurrence to act on. */
        data object None : PlaceControl
    }

    // The only builder in this code: of reads each input once and computes every field from the
    // same snapshot.
    companion object {
        /** Folds the route and the store state into facts. */
        fun of(
            route: ConvocatoriaRoute,
            state: ConvocatoriaDetailStore.State,
            isAuthenticated: Boolean,
            viewer: PersonID?,
            now: Instant,
            zone: ZoneId,
            dialect: OnePadelDialect,
        ): ConvocatoriaDetailFacts {
            // Null while nothing is loaded; most permission flags then come out false and
            // placeControl becomes None.
            val occurrence = state.viewedOccurrence
            // Organizer by the route or by the loaded occurrence.
            val isOrganizer = route.isOrganizer || occurrence?.isOrganizer == true
            val startsAt = occurrence?.occurrence?.startsAtInstant
            // A scheduled occurrence that already has my tournament result counts as completed.
            val occurrenceStatus = occurrence?.occurrence?.status
                ?.let {
                    // For example, a SCHEDULED occurrence for which myTournamentForOccurrence is
                    // set becomes COMPLETED, so isScheduled is false and every action gated on it
                    // turns off.
                    if (it == TournamentOccurrenceStatus.SCHEDULED &&
                        state.myTournamentForOccurrence != null
                    ) TournamentOccurrenceStatus.COMPLETED else it
                }
            val isScheduled = occurrenceStatus == TournamentOccurrenceStatus.SCHEDULED
            // Only scheduled dates can be past, and only once now exceeds the start by the
            // CLOSES_AFTER grace; a missing start never counts as past.
            val isPastDate = isScheduled && startsAt != null &&
                now > startsAt + ConvocatoriaStartWindow.CLOSES_AFTER
            // Normalized with canonicalUuid, as the route id is before the isNextDate comparison,
            // so equal ids in different spellings still match.
            val seriesId = occurrence?.let { it.series.id.canonicalUuid() }
            val recurrence = occurrence?.recurrence ?: OnePadelRecurrence.ONCE
            // Until the occurrence loads, the title comes from the route, or is an empty string if
            // the route has none.
            val name = occurrence?.retaName(dialect, zone)
                ?: RetaName.Display(route.title ?: "", null)
            // A null registration, or any status other than these three, falls through to the
            // roster check below.
            val myPlace = when (state.myRegistration?.status) {
                OccurrenceRegistrationStatus.CONFIRMED -> MyPlace.CONFIRMED
                OccurrenceRegistrationStatus.WAITLISTED -> MyPlace.WAITLISTED
                OccurrenceRegistrationStatus.REQUESTED -> MyPlace.REQUESTED
                // Without a live registration, fall back to my face on the roster.
                else -> state.occurrenceFaces?.firstOrNull { it.isMe }
                    ?.let { if (it.isWaitlisted) MyPlace.WAITLISTED else MyPlace.CONFIRMED }
            }
            // Only non-organizers are affected by a hidden roster; organizers always see the
            // count.
            val isRosterHidden =
                occurrence?.occurrence?.isRosterHidden == true && !isOrganizer
            // Null for a past date, a hidden roster or a missing occurrence; places then becomes
            // null too, isFull false and othersSignedUp 0.
            val capacity = occurrence
                ?.takeUnless { isPastDate || isRosterHidden }
                ?.let {
                    // When the server gives no confirmed count, organizers fall back to the size
                    // of the loaded roster, while others pass null, leaving the count unknown.
                    ConvocatoriaCapacityMeter.make(
                        it.occurrence.capacity,
                        it.confirmedCount
                            ?: if (isOrganizer) state.occurrenceRoster.size else null,
                        myPlace == MyPlace.CONFIRMED,
                    )
                }
            val places = capacity?.let {
                ConvocatoriaPlacesTally.of(it.capacity, it.taken, state.occurrenceFaces)
            }
            // Full only with a known count: capacity 8 and 8 taken is full, while an unknown count
            // is never full.
            val isFull = places != null && places.taken.let { it != null && it >= places.capacity }
            // A token on the route wins over the one stored on the occurrence.
            val shareToken = route.shareToken ?: occurrence?.shareToken.canonicalUuid()
            val invitesOrganizerOnly = occurrence?.series?.invitesOrganizerOnly ?: false
            // A link is offered only for a scheduled date with a token and only when the gate
            // allows this viewer to share, given the organizer-only setting.
            val invite = if (isScheduled && shareToken != null &&
                ConvocatoriaInviteGate.canShareLink(isOrganizer, invitesOrganizerOnly)
            ) ConvocatoriaInvite(route.occurrenceId, shareToken) else null
            val opensAt = occurrence?.occurrence?.registrationOpensAtInstant
            val isRegistrationPending = isScheduled &&
                ConvocatoriaOpening.isPending(opensAt, now)
            // Registration still pending locks out only players without a place; holders keep
            // their Holding control.
            val isLockedForMe = myPlace == null && isRegistrationPending
            val canEditRoster = isOrganizer && isAuthenticated && occurrence != null &&
                isScheduled
            // Built from the roster and any name conflicts; its showsStartButton gates both the
            // start button and the countdown below.
            val startAvailability = ConvocatoriaStartAvailability.of(
                state.occurrenceRoster,
                state.nameConflicts,
                isScheduled,
            )
            // The button needs the start window's isOpen check, while the countdown uses its
            // isPending check instead, so the two depend on different window tests.
            val showsStart = isOrganizer && startAvailability.showsStartButton &&
                ConvocatoriaStartWindow.isOpen(startsAt, now)
            val showsStartCountdown = isOrganizer && startAvailability.showsStartButton &&
                isScheduled && ConvocatoriaStartWindow.isPending(startsAt, now)
            // Names are kept only for a non-organizer without a place, matching the InvitedBy
            // overline and the decline option.
            val pendingInviters = if (isOrganizer || myPlace != null) emptyList()
            else state.myInviterNames
            // First match wins. A locked player with a known opening time gets OpensLater. A
            // locked player with no opening time falls through to Join, since a locked player
            // holds no place.
            val placeControl = when {
                isLockedForMe && opensAt != null ->
                    PlaceControl.OpensLater(opensAt, showsDecline = pendingInviters.isNotEmpty())
                myPlace != null -> PlaceControl.Holding(myPlace)
                // Join turns into a waitlist request when full, is secondary for an organizer who
                // already has a start button or countdown, and asks for a place only when the
                // occurrence needs approval and the viewer is not the organizer.
                occurrence != null -> PlaceControl.Join(
                    isWaitlist = isFull,
                    isSecondary = isOrganizer && (showsStart || showsStartCountdown),
                    showsDecline = pendingInviters.isNotEmpty(),
                    asksForPlace = !isOrganizer && occurrence.occurrence.isApprovalNeeded,
                )
                else -> PlaceControl.None
            }
            // Present only once my tournament for this occurrence exists, which is also what turns
            // a scheduled status into COMPLETED.
            val result = state.myTournamentForOccurrence?.let { ConvocatoriaResult.of(it, viewer, dialect, zone) }
            // Instant.MIN makes a missing start time count as not in the future, so such a date is
            // never editable.
            val isEditableDate = isScheduled && (startsAt ?: Instant.MIN) > now
            val isFollowing = seriesId != null && state.isFollowing(seriesId)
            // Picks the next upcoming date of the series relative to now; compared with the
            // route's occurrence id when building isNextDate.
            val nextDateId = ConvocatoriaSchedule.nextDateId(state.seriesUpcoming, now)
            // A non-organizer with a reason to watch: a place, a share link or a followed series.
            val hasLiveInterest = !isOrganizer && (myPlace != null || route.shareToken != null ||
                (isAuthenticated && isFollowing))
            // Live needs a scheduled status plus a start time that the live window contains at
            // now.
            val isLive = isScheduled && ConvocatoriaLiveWindow.contains(startsAt, now)
            // Several fields are derived inline here. othersSignedUp subtracts one from the taken
            // count when my place is confirmed: 5 taken with mine confirmed gives 4, and an
            // unknown count gives 0.
            return ConvocatoriaDetailFacts(
                isOrganizer = isOrganizer,
                name = name,
                startsAt = startsAt,
                occurrenceStatus = occurrenceStatus,
                isScheduled = isScheduled,
                isPastDate = isPastDate,
                seriesId = seriesId,
                recurrence = recurrence,
                site = occurrence?.site ?: ConvocatoriaSite.empty,
                isEditableDate = isEditableDate,
                myPlace = myPlace,
                capacity = capacity,
                places = places,
                isFull = isFull,
                isRosterFull = occurrence?.occurrence?.let {
                    // Compares the raw roster size with capacity, independent of the capacity
                    // meter, so it is still computed for hidden rosters and past dates; it is
                    // false without an occurrence.
                    state.occurrenceRoster.size >= it.capacity
                } ?: false,
                invite = invite,
                canEditRoster = canEditRoster,
                canAddToRoster = canEditRoster && !isRegistrationPending,
                showsFollowBell = isAuthenticated && !isOrganizer && seriesId != null &&
                    (state.followAccess?.showsBell ?: true),
                isFollowing = isFollowing,
                registrationOpensAt = opensAt,
                isRegistrationPending = isRegistrationPending,
                isLockedForMe = isLockedForMe,
                hasPlaceOrInviteActions = isScheduled && !isPastDate,
                placeControl = placeControl,
                startAvailability = startAvailability,
                showsStart = showsStart,
                showsLiveFollow = myPlace == null && hasLiveInterest && isLive,
                showsAlertsPrompt = !isOrganizer && myPlace != null && isScheduled &&
                    (startsAt ?: Instant.MIN) > now,
                canEditSite = isOrganizer && occurrence != null && isScheduled,
                overline = when {
                    // First match wins. A completed occurrence that starts today therefore shows
                    // its Status, not PlaysToday.
                    occurrenceStatus != null &&
                        occurrenceStatus != TournamentOccurrenceStatus.SCHEDULED ->
                        Overline.Status(occurrenceStatus)
                    // The same calendar day is judged in the passed zone, so one instant can be
                    // today in one zone and not in another.
                    startsAt != null && ConvocatoriaDates.isSameDay(startsAt, now, zone) ->
                        Overline.PlaysToday
                    // Reached only when the occurrence is scheduled or has no status and is not
                    // today.
                    pendingInviters.isNotEmpty() -> Overline.InvitedBy(pendingInviters)
                    // Reached only without pending inviters, so a player who was both invited and
                    // arrived by link sees InvitedBy.
                    route.shareToken != null && myPlace == null && !isOrganizer -> Overline.Invited
                    else -> Overline.Event
                },
                othersSignedUp = places?.taken
                    ?.let { it - (if (myPlace == MyPlace.CONFIRMED) 1 else 0) } ?: 0,
                result = result,
                showsResultPending = result == null &&
                    occurrenceStatus == TournamentOccurrenceStatus.COMPLETED &&
                    isAuthenticated && !isOrganizer,
                isNextDate = isEditableDate && nextDateId != null &&
                    nextDateId == route.occurrenceId.canonicalUuid(),
                canEditDate = canEditRoster && (startsAt ?: Instant.MIN) > now,
                canInvitePeople = seriesId != null && !isPastDate &&
                    ConvocatoriaInviteGate.canInvite(
                        isOrganizer,
                        invitesOrganizerOnly,
                        isFollowing,
                        myPlace != null,
                        isAuthenticated,
                        isScheduled,
                    ),
                showsStartCountdown = showsStartCountdown,
                showsPlayNow = isOrganizer && isScheduled &&
                    ConvocatoriaStartWindow.allowsPlayNow(startsAt, now),
                readsLive = occurrence != null && hasLiveInterest && isLive,
                pendingInviters = pendingInviters,
                shownInvitations = when {
                    // Signed-out viewers see no invitations at all, even if the store holds some.
                    !isAuthenticated -> emptyList()
                    // Non-organizers see only the invitations marked as theirs; organizers fall
                    // through to the full list.
                    !isOrganizer -> state.occurrenceInvites.filter { it.mine }
                    else -> state.occurrenceInvites
                },
                offersSeriesInvite = isOrganizer &&
                    state.followAccess?.followPolicy == SeriesFollowPolicy.INVITED,
                invitesOrganizerOnly = invitesOrganizerOnly,
                offersInvitesOrganizerOnly = isOrganizer && isAuthenticated && occurrence != null &&
                    seriesId != null && isScheduled && !isPastDate,
                priorityEnabled = occurrence?.series?.priorityEnabled ?: false,
                offersPriority = isOrganizer && isAuthenticated && occurrence != null &&
                    seriesId != null && isScheduled && !isPastDate &&
                    recurrence != OnePadelRecurrence.ONCE,
                hasRegistrationOpening = occurrence?.series?.registrationOpening != null,
                publicOpensAt = if (isOrganizer) occurrence?.occurrence?.publicOpensAtInstant else null,
            )
        }
    }
}
