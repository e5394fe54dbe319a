/*
 * Declares the suspend operations the app uses to reach the backend for tournament series and
 * their occurrences, and for registrations, follows, invites and manual entries. Members without a
 * body must be supplied by every implementation. Members with a default either throw
 * SocialSyncError.FeatureNotDeployed or return an empty list or null, so a caller must treat a
 * thrown FeatureNotDeployed as "unsupported" and an empty or null result as "nothing found". Only
 * the five-argument updateOccurrenceSettings overload calls another member: it forwards to the
 * four-argument form.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.OccurrenceDetail
import com.tellarex.core.backend.OccurrenceTournamentResult
import com.tellarex.core.backend.RemoteMyManualEntry
import com.tellarex.core.backend.RemoteMyNameConflict
import com.tellarex.core.backend.RemoteOccurrenceFace
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.backend.RemoteOccurrenceOrganizer
import com.tellarex.core.backend.RemoteOccurrenceRegistration
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.RemoteOrganizerOccurrence
import com.tellarex.core.backend.RemoteSeriesFollow
import com.tellarex.core.backend.RemoteSeriesFollowAccess
import com.tellarex.core.backend.RemoteSeriesPriorityPerson
import com.tellarex.core.backend.RemoteTournamentOccurrence
import com.tellarex.core.backend.RemoteTournamentSeries
import com.tellarex.core.backend.SeriesDeletionSummary
import com.tellarex.core.backend.SeriesFollowPolicy
import com.tellarex.core.backend.SeriesOccurrencesFeed
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.TournamentOccurrenceDraft
import com.tellarex.core.backend.TournamentSeriesDraft
import com.tellarex.engine.PersonID
import java.time.Instant

/**
 * Backend boundary for tournament series: the organizer and follower actions.
 * Optional operations default to [SocialSyncError.FeatureNotDeployed] or an empty result.
 */
interface SeriesSyncClient {
    suspend fun fetchMySeries(): List<RemoteTournamentSeries>
    suspend fun fetchMyOccurrences(): List<RemoteOrganizerOccurrence>
    suspend fun createSeries(draft: TournamentSeriesDraft, organizerUserId: String)
    /**
     * Has no default, so every implementation must supply it. clearScheduleRule is passed apart
     * from scheduleRule, so a null scheduleRule and a request to clear the rule reach the
     * implementation as different inputs.
     */
    suspend fun updateSeriesSettings(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
    )
    /** Settings save that also returns a report of the server's verdict. */
    suspend fun updateSeriesSettingsReport(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
        weekday: Int?,
    ): com.tellarex.core.backend.SeriesSettingsReport =
        throw SocialSyncError.FeatureNotDeployed
    /**
     * The abstract four-argument form that the demoteOverflow overload below falls back to. It
     * returns a nullable occurrence, so callers must handle a null result after a successful call.
     */
    suspend fun updateOccurrenceSettings(occurrenceId: String, title: String?, startsAt: Instant?, capacity: Int?): RemoteTournamentOccurrence?
    suspend fun createOccurrence(draft: TournamentOccurrenceDraft)
    /**
     * Unlike createOccurrence, which returns nothing, this variant takes an optional schedule rule
     * and may hand back the created occurrence or null.
     */
    suspend fun createFutureOccurrence(draft: TournamentOccurrenceDraft, scheduleRule: String?): RemoteTournamentOccurrence?
    /** Defaults to the plain settings update; demoting the overflow is not supported by default. */
    suspend fun updateOccurrenceSettings(
        occurrenceId: String,
        title: String?,
        startsAt: Instant?,
        capacity: Int?,
        demoteOverflow: Boolean,
    ): RemoteTournamentOccurrence? {
        // The check runs before any delegation, so a default implementation never reaches the
        // backend when demoting is requested. For example, demoteOverflow=false with capacity=8
        // returns whatever the four-argument call returns, while demoteOverflow=true throws at
        // once.
        if (demoteOverflow) throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
        // Passing exactly four arguments resolves to the abstract overload, not to this method, so
        // this call does not recurse.
        return updateOccurrenceSettings(occurrenceId, title, startsAt, capacity)
    }
    /**
     * Venue changes for an occurrence and for a whole series are separate calls, and both throw by
     * default.
     */
    suspend fun updateOccurrenceVenue(occurrenceId: String, site: ConvocatoriaSite) {
        throw SocialSyncError.FeatureNotDeployed
    }
    suspend fun updateSeriesVenue(seriesId: String, site: ConvocatoriaSite) {
        throw SocialSyncError.FeatureNotDeployed
    }
    /**
     * Its nullable return matches the settings updates, but by default it throws instead of
     * returning null.
     */
    suspend fun cancelOccurrence(occurrenceId: String): RemoteTournamentOccurrence? =
        throw SocialSyncError.FeatureNotDeployed
    /** Preview of the registrations a capacity change would demote. */
    suspend fun previewOccurrenceCapacity(
        occurrenceId: String,
        capacity: Int,
    ): List<com.tellarex.core.backend.RemoteCapacityDemotion> =
        throw SocialSyncError.FeatureNotDeployed
    /**
     * Deleting an occurrence, deleting a series and fetching the deletion summary all throw by
     * default. A flow that shows the summary before deleting must therefore expect
     * FeatureNotDeployed at its first step.
     */
    suspend fun deleteOccurrence(id: String) {
        throw SocialSyncError.FeatureNotDeployed
    }
    suspend fun deleteSeries(id: String) {
        throw SocialSyncError.FeatureNotDeployed
    }
    suspend fun seriesDeletionSummary(seriesId: String): SeriesDeletionSummary =
        throw SocialSyncError.FeatureNotDeployed

    /**
     * shareToken is nullable, so one call serves both callers with and without a share token. A
     * null result is part of the contract.
     */
    suspend fun fetchOccurrence(id: String, shareToken: String?): OccurrenceDetail?
    suspend fun fetchMyTournament(occurrenceId: String): OccurrenceTournamentResult?

    /** Finished tournaments of a series with their final rankings. */
    suspend fun fetchSeriesResults(occurrenceId: String, shareToken: String?): List<com.tellarex.core.backend.OccurrenceTournamentResult> =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed

    /**
     * Abstract and nullable. The past-occurrence variant below defaults to null instead of
     * throwing, so an implementation without it looks like "no feed".
     */
    suspend fun fetchSeriesOccurrences(seriesId: String, shareToken: String?): SeriesOccurrencesFeed?
    /** Occurrences that already happened. */
    suspend fun fetchPastSeriesOccurrences(seriesId: String): SeriesOccurrencesFeed? = null
    /**
     * The four registration calls below have no default. Only registerForOccurrence returns a
     * non-null registration; fetching or cancelling may yield null.
     */
    suspend fun fetchMyRegistrations(): List<RemoteOccurrenceRegistration>
    suspend fun fetchMyRegistration(occurrenceId: String): RemoteOccurrenceRegistration?
    suspend fun registerForOccurrence(occurrenceId: String, shareToken: String?): RemoteOccurrenceRegistration
    suspend fun cancelRegistration(occurrenceId: String): RemoteOccurrenceRegistration?
    /** Organizer removes a registrant. */
    suspend fun removeRegistration(registrationId: String) {
        // This is the organizer-side removal, keyed by registration id. It throws by default,
        // unlike cancelRegistration, which is abstract.
        throw SocialSyncError.FeatureNotDeployed
    }
    /**
     * Throws by default. nameKey is passed through as given.
     */
    suspend fun markHomonyms(occurrenceId: String, nameKey: String) {
        throw SocialSyncError.FeatureNotDeployed
    }
    /**
     * Both face fetches throw by default, while the organizer fetch below defaults to an empty
     * list. The same missing support therefore shows up in two different ways.
     */
    suspend fun fetchOccurrenceFaces(occurrenceId: String, shareToken: String?): List<RemoteOccurrenceFace> =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    suspend fun fetchOccurrenceFacesPreview(occurrenceIds: List<String>): List<RemoteOccurrenceFace> =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    suspend fun fetchOccurrenceOrganizers(occurrenceIds: List<String>, shareToken: String?): List<RemoteOccurrenceOrganizer> = emptyList()
    /**
     * Abstract, so the organizer roster is always available from an implementation, unlike the
     * faces and invites lists.
     */
    suspend fun fetchOccurrenceRoster(occurrenceId: String): List<RemoteOccurrenceRosterEntry>
    /**
     * opening is nullable. The default throws before the argument is looked at.
     */
    suspend fun updateSeriesRegistrationOpening(
        seriesId: String,
        opening: ConvocatoriaRegistrationOpening?,
    ) {
        throw SocialSyncError.FeatureNotDeployed
    }
    /**
     * The series toggles below return Boolean? and throw by default. A null return from an
     * implementation is a separate case that callers must handle apart from the exception.
     */
    suspend fun setSeriesInvitesOrganizerOnly(
        seriesId: String,
        value: Boolean,
    ): Boolean? = throw SocialSyncError.FeatureNotDeployed
    suspend fun setSeriesPriority(seriesId: String, enabled: Boolean): Boolean? =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    suspend fun fetchSeriesPriorityPeople(seriesId: String): List<RemoteSeriesPriorityPerson> =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    suspend fun setSeriesPriorityMember(
        seriesId: String,
        personId: String,
        member: Boolean,
    ): Boolean? = throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    suspend fun setSeriesFollowPolicy(seriesId: String, policy: SeriesFollowPolicy): Boolean? =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed

    /**
     * Following returns the resulting follow record, and unfollowing returns nothing. Both are
     * abstract, while the access check below defaults to null.
     */
    suspend fun setSeriesFollow(seriesId: String, notificationsEnabled: Boolean, shareToken: String?): RemoteSeriesFollow
    suspend fun unfollowSeries(seriesId: String)
    suspend fun fetchMySeriesFollows(): List<RemoteSeriesFollow>
    suspend fun fetchSeriesFollowAccess(seriesId: String, shareToken: String?): RemoteSeriesFollowAccess? = null

    // Invites and manual entries.

    /** Organizer's invite roster for one convocatoria. */
    suspend fun fetchOccurrenceInvites(occurrenceId: String): List<com.tellarex.core.backend.RemoteOccurrenceInvite> = emptyList()
    /**
     * personId is optional, so an entry can be added by display name alone. The method is
     * abstract, while renaming defaults to throwing.
     */
    suspend fun addManualEntry(
        occurrenceId: String, displayName: String, personId: PersonID?,
    ): com.tellarex.core.backend.RemoteOccurrenceManualEntry
    suspend fun renameManualEntry(entryId: String, displayName: String): com.tellarex.core.backend.RemoteOccurrenceManualEntry =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    /**
     * Removal is by entry id and is abstract. The user-side leave and merge calls below throw by
     * default.
     */
    suspend fun removeManualEntry(entryId: String)
    /** The current user's pending invites. */
    suspend fun fetchMyOccurrenceInvites(): List<com.tellarex.core.backend.RemoteMyOccurrenceInvite> = emptyList()
    /** Declines a pending invite for an occurrence. */
    suspend fun declineOccurrenceInvite(occurrenceId: String): com.tellarex.core.backend.OccurrenceInviteDeclineResult =
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    /**
     * Keyed by occurrence id, not entry id, unlike removeManualEntry and mergeManualEntry.
     */
    suspend fun leaveManualEntry(occurrenceId: String) {
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    }
    /**
     * Throws by default. Like renameManualEntry, it takes the manual entry's id.
     */
    suspend fun mergeManualEntry(entryId: String) {
        throw com.tellarex.core.backend.SocialSyncError.FeatureNotDeployed
    }
    /** The current user's manual entries. */
    suspend fun fetchMyManualEntries(): List<RemoteMyManualEntry> = emptyList()
    /** The current user's pending same-name conflicts. */
    suspend fun fetchMyNameConflicts(): List<RemoteMyNameConflict> = emptyList()
    /** Name conflicts within one occurrence. */
    suspend fun fetchOccurrenceNameConflicts(occurrenceId: String): List<RemoteOccurrenceNameConflict> = emptyList()
}
