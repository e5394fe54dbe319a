package com.tellarex.core.backend

/**
 * Boundary for organizer→player series invites.
 *
 * Log discipline: never log identifiers or any PII.
 */
interface SeriesInviteClient {
    /** Invites `personId` to the series and returns where that invite landed. */
    suspend fun invite(seriesId: String, personId: String): SeriesInviteResult

    /**
     * Occurrence-scoped counterpart of [invite]. Invites `personId` to the single
     * occurrence `occurrenceId`; when [includeSeries] the same person is also
     * invited to the series.
     *
     * Default throws `FeatureNotDeployed`.
     */
    suspend fun inviteToOccurrence(occurrenceId: String, personId: String, includeSeries: Boolean): SeriesInviteResult =
        throw SocialSyncError.FeatureNotDeployed

    /** People that could be invited, for the given person. */
    @Throws(AuthServiceError.InvalidResponse::class)
    suspend fun listCandidates(personId: String): List<InviteCandidate>

    /**
     * Per-person invite marks for one occurrence, so members can see the invitees.
     *
     * Default throws `FeatureNotDeployed`.
     */
    @Throws(AuthServiceError.InvalidResponse::class, SocialSyncError.FeatureNotDeployed::class)
    suspend fun listOccurrenceInviteeStates(occurrenceId: String): List<OccurrenceInviteeMark> =
        throw SocialSyncError.FeatureNotDeployed
}
