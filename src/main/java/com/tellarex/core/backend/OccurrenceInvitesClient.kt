package com.tellarex.core.backend

interface OccurrenceInvitesClient {
    /** Fetches invites for [occurrenceId]. */
    suspend fun list(occurrenceId: String): List<RemoteOccurrenceInvite>

    /** Fetches the caller's own invites. */
    @Throws(AuthServiceError.InvalidResponse::class)
    suspend fun listMine(): List<RemoteMyOccurrenceInvite>

    /** Sets the series' follow [policy]. */
    @Throws(AuthServiceError.InvalidResponse::class)
    suspend fun setFollowPolicy(seriesId: String, policy: SeriesFollowPolicy): Boolean

    /**
     * Lists the series' priority people. Throws [SocialSyncError.FeatureNotDeployed] unless
     * overridden.
     */
    @Throws(AuthServiceError.InvalidResponse::class, SocialSyncError.FeatureNotDeployed::class)
    suspend fun priorityPeople(seriesId: String): List<RemoteSeriesPriorityPerson> =
        throw SocialSyncError.FeatureNotDeployed

    /** Adds [personId] to (true) or removes from (false) the series' priority list. */
    @Throws(AuthServiceError.InvalidResponse::class, SocialSyncError.FeatureNotDeployed::class)
    suspend fun setPriorityMember(seriesId: String, personId: String, member: Boolean): Boolean =
        throw SocialSyncError.FeatureNotDeployed

    /** Sets or clears the series' "priority" toggle. */
    @Throws(AuthServiceError.InvalidResponse::class, SocialSyncError.FeatureNotDeployed::class)
    suspend fun setPriority(seriesId: String, enabled: Boolean): Boolean =
        throw SocialSyncError.FeatureNotDeployed

    /** Sets or clears the series' "invites are organizer-only" toggle. */
    @Throws(AuthServiceError.InvalidResponse::class, SocialSyncError.FeatureNotDeployed::class)
    suspend fun setInvitesOrganizerOnly(seriesId: String, value: Boolean): Boolean =
        throw SocialSyncError.FeatureNotDeployed

    /** Resolves a follow token to the series' follow access details. */
    suspend fun followAccess(seriesId: String, shareToken: String?): RemoteSeriesFollowAccess?

    /** Declines an occurrence invite for the caller. */
    @Throws(AuthServiceError.InvalidResponse::class)
    suspend fun decline(occurrenceId: String): OccurrenceInviteDeclineResult
}
