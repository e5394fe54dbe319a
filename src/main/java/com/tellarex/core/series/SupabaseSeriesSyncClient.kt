/*
 * Implements the series sync interface by forwarding each call to the authenticated Supabase
 * client, returning whatever that client returns or throws without any checks or conversion of its
 * own. Manual entries and invitations instead go to two optional clients fixed at construction,
 * and no other state is held. When an optional client is absent, most reads give back an empty
 * list or null, while writes throw SocialSyncError.FeatureNotDeployed before any remote call.
 * Nothing here enforces an order of calls, so ordering rules such as creating a series before its
 * occurrences belong to the callers or the backend.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ManualEntriesClient
import com.tellarex.core.backend.OccurrenceInvitesClient
import com.tellarex.core.backend.SeriesFollowPolicy
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.SupabaseSyncClient
import com.tellarex.core.backend.TournamentOccurrenceDraft
import com.tellarex.core.backend.TournamentSeriesDraft
import com.tellarex.engine.PersonID
import java.time.Instant

/**
 * Implementación de [SeriesSyncClient] que delega en el [SupabaseSyncClient] autenticado.
 */
class SupabaseSeriesSyncClient(
    private val sync: SupabaseSyncClient,
    /** Inscripción manual. Opcional: si es null, la Convocatoria no permite dejarse. */
    private val manualEntries: ManualEntriesClient? = null,
    /** Invitaciones de personas. Opcional: si es null, no hay invitaciones. */
    private val invites: OccurrenceInvitesClient? = null,
) : SeriesSyncClient {

    /**
     * organizerUserId is passed straight through, so who is recorded as organizer depends entirely
     * on what the caller supplies.
     */
    override suspend fun createSeries(draft: TournamentSeriesDraft, organizerUserId: String) =
        sync.createSeries(draft, organizerUserId)

    override suspend fun createOccurrence(draft: TournamentOccurrenceDraft) =
        sync.createOccurrence(draft)

    /**
     * A null scheduleRule is forwarded as null, so its meaning is left to the sync client.
     */
    override suspend fun createFutureOccurrence(
        draft: TournamentOccurrenceDraft,
        scheduleRule: String?,
    ) = sync.createFutureOccurrence(draft, scheduleRule)

    /**
     * clearScheduleRule travels separately from scheduleRule, so a null scheduleRule alone is not
     * the only way to express clearing it. Both are forwarded exactly as received.
     */
    override suspend fun updateSeriesSettings(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
    ) = sync.updateSeriesSettings(seriesId, title, scheduleRule, clearScheduleRule, capacity, hour, minute)

    /**
     * This four-argument overload maps to the sync client's four-argument version, not to the
     * demoteOverflow overload below.
     */
    override suspend fun updateOccurrenceSettings(
        occurrenceId: String,
        title: String?,
        startsAt: Instant?,
        capacity: Int?,
    ) = sync.updateOccurrenceSettings(occurrenceId, title, startsAt, capacity)

    override suspend fun fetchMySeries() = sync.fetchMySeries()

    override suspend fun fetchMyOccurrences() = sync.fetchMyOccurrences()

    override suspend fun fetchMyRegistrations() = sync.fetchMyRegistrations()

    /**
     * shareToken may be null and is forwarded as is, so access without a token is decided by the
     * sync client.
     */
    override suspend fun fetchOccurrence(id: String, shareToken: String?) =
        sync.fetchOccurrence(id, shareToken)

    override suspend fun fetchMyRegistration(occurrenceId: String) =
        sync.fetchMyRegistration(occurrenceId)

    override suspend fun registerForOccurrence(occurrenceId: String, shareToken: String?) =
        sync.registerForOccurrence(occurrenceId, shareToken)

    override suspend fun cancelRegistration(occurrenceId: String) =
        sync.cancelRegistration(occurrenceId)

    override suspend fun setSeriesFollow(
        seriesId: String,
        notificationsEnabled: Boolean,
        shareToken: String?,
    ) = sync.setSeriesFollow(seriesId, notificationsEnabled, shareToken)

    override suspend fun fetchMySeriesFollows() = sync.fetchMySeriesFollows()

    override suspend fun unfollowSeries(seriesId: String) = sync.unfollowSeries(seriesId)

    override suspend fun fetchSeriesOccurrences(seriesId: String, shareToken: String?) =
        sync.fetchSeriesOccurrences(seriesId, shareToken)

    override suspend fun fetchOccurrenceRoster(occurrenceId: String) =
        sync.fetchOccurrenceRoster(occurrenceId)

    override suspend fun fetchMyTournament(occurrenceId: String) =
        sync.fetchMyTournament(occurrenceId)

    /**
     * personId is nullable, so an entry can be added without linking it to a known person.
     */
    override suspend fun addManualEntry(
        occurrenceId: String,
        displayName: String,
        personId: PersonID?,
    ) = sync.addManualEntry(occurrenceId, displayName, personId)

    override suspend fun removeManualEntry(entryId: String) = sync.removeManualEntry(entryId)

    override suspend fun removeRegistration(registrationId: String) =
        sync.removeRegistration(registrationId)

    override suspend fun fetchPastSeriesOccurrences(seriesId: String) =
        sync.fetchPastSeriesOccurrences(seriesId)

    override suspend fun deleteOccurrence(id: String) = sync.deleteOccurrence(id)

    override suspend fun deleteSeries(id: String) = sync.deleteSeries(id)

    override suspend fun fetchOccurrenceNameConflicts(occurrenceId: String) =
        sync.fetchOccurrenceNameConflicts(occurrenceId)

    override suspend fun fetchMyNameConflicts() = sync.fetchMyNameConflicts()

    override suspend fun mergeManualEntry(entryId: String) = sync.mergeManualEntry(entryId)

    override suspend fun renameManualEntry(entryId: String, displayName: String) =
        sync.renameManualEntry(entryId, displayName)

    override suspend fun markHomonyms(occurrenceId: String, nameKey: String) =
        sync.markHomonyms(occurrenceId, nameKey)

    override suspend fun updateSeriesVenue(
        seriesId: String,
        site: ConvocatoriaSite,
    ) = sync.updateSeriesVenue(seriesId, site)

    override suspend fun updateOccurrenceVenue(
        occurrenceId: String,
        site: ConvocatoriaSite,
    ) = sync.updateOccurrenceVenue(occurrenceId, site)

    override suspend fun updateSeriesRegistrationOpening(
        seriesId: String,
        opening: ConvocatoriaRegistrationOpening?,
    ) = sync.updateSeriesRegistrationOpening(seriesId, opening)

    override suspend fun fetchOccurrenceFaces(
        occurrenceId: String,
        shareToken: String?,
    ) = sync.fetchOccurrenceFaces(occurrenceId, shareToken)

    /**
     * The whole id list goes in one call, and an empty list is forwarded without a short-circuit.
     */
    override suspend fun fetchOccurrenceFacesPreview(occurrenceIds: List<String>) =
        sync.fetchOccurrenceFacesPreview(occurrenceIds)

    /**
     * The single shareToken applies to every id in the list.
     */
    override suspend fun fetchOccurrenceOrganizers(
        occurrenceIds: List<String>,
        shareToken: String?,
    ) = sync.fetchOccurrenceOrganizers(occurrenceIds, shareToken)

    override suspend fun fetchSeriesResults(occurrenceId: String, shareToken: String?) =
        sync.fetchSeriesResults(occurrenceId, shareToken)

    /**
     * demoteOverflow is passed through unchanged, so what happens to registrations beyond a
     * lowered capacity is decided by the sync client.
     */
    override suspend fun updateOccurrenceSettings(
        occurrenceId: String,
        title: String?,
        startsAt: Instant?,
        capacity: Int?,
        demoteOverflow: Boolean,
    ) = sync.updateOccurrenceSettings(occurrenceId, title, startsAt, capacity, demoteOverflow)

    /**
     * This takes the same arguments as updateSeriesSettings plus weekday, appended last, and keeps
     * the same order when forwarding.
     */
    override suspend fun updateSeriesSettingsReport(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
        weekday: Int?,
    ) = sync.updateSeriesSettingsReport(
        seriesId, title, scheduleRule, clearScheduleRule, capacity, hour, minute, weekday,
    )

    /**
     * capacity is forwarded without a range check, so zero or negative values reach the sync
     * client unchanged.
     */
    override suspend fun previewOccurrenceCapacity(occurrenceId: String, capacity: Int) =
        sync.previewOccurrenceCapacity(occurrenceId, capacity)

    override suspend fun cancelOccurrence(occurrenceId: String) =
        sync.cancelOccurrence(occurrenceId)

    override suspend fun seriesDeletionSummary(seriesId: String) =
        sync.seriesDeletionSummary(seriesId)

    // Inscripción manual e invitaciones: si el cliente no está inyectado, las lecturas
    // devuelven vacío (o null) y las escrituras lanzan FeatureNotDeployed.
    override suspend fun fetchMyManualEntries() = manualEntries?.listMine().orEmpty()

    /**
     * The block body returns Unit, so whatever leave returns is discarded. When manualEntries is
     * null, the throw happens before any remote call.
     */
    override suspend fun leaveManualEntry(occurrenceId: String) {
        (manualEntries ?: throw SocialSyncError.FeatureNotDeployed)
            .leave(occurrenceId)
    }

    /**
     * With invites absent, the safe call yields null and orEmpty turns it into an empty list. A
     * null returned by list itself would also become empty.
     */
    override suspend fun fetchOccurrenceInvites(occurrenceId: String) =
        invites?.list(occurrenceId).orEmpty()

    /**
     * An empty result does not tell the caller whether invitations are missing or the client is
     * absent.
     */
    override suspend fun fetchMyOccurrenceInvites() = invites?.listMine().orEmpty()

    /**
     * The throw happens before decline runs, so nothing is sent when invites is null.
     */
    override suspend fun declineOccurrenceInvite(occurrenceId: String) =
        (invites ?: throw SocialSyncError.FeatureNotDeployed)
            .decline(occurrenceId)

    /**
     * Unlike the list reads, this has no fallback and returns null when invites is absent.
     */
    override suspend fun fetchSeriesFollowAccess(seriesId: String, shareToken: String?) =
        invites?.followAccess(seriesId, shareToken)

    /**
     * Like the other writes, this fails with FeatureNotDeployed instead of silently ignoring the
     * policy when invites is null.
     */
    override suspend fun setSeriesFollowPolicy(
        seriesId: String,
        policy: SeriesFollowPolicy,
    ) = (invites ?: throw SocialSyncError.FeatureNotDeployed)
        .setFollowPolicy(seriesId, policy)

    /**
     * value is forwarded unchanged, so false and true both reach setInvitesOrganizerOnly.
     */
    override suspend fun setSeriesInvitesOrganizerOnly(seriesId: String, value: Boolean) =
        (invites ?: throw SocialSyncError.FeatureNotDeployed)
            .setInvitesOrganizerOnly(seriesId, value)

    /**
     * enabled is forwarded unchanged.
     */
    override suspend fun setSeriesPriority(seriesId: String, enabled: Boolean) =
        (invites ?: throw SocialSyncError.FeatureNotDeployed)
            .setPriority(seriesId, enabled)

    /**
     * Although this is a read, it throws FeatureNotDeployed rather than returning empty when
     * invites is absent, so callers must handle the error.
     */
    override suspend fun fetchSeriesPriorityPeople(seriesId: String) =
        (invites ?: throw SocialSyncError.FeatureNotDeployed)
            .priorityPeople(seriesId)

    /**
     * member is forwarded unchanged to setPriorityMember.
     */
    override suspend fun setSeriesPriorityMember(seriesId: String, personId: String, member: Boolean) =
        (invites ?: throw SocialSyncError.FeatureNotDeployed)
            .setPriorityMember(seriesId, personId, member)
}
