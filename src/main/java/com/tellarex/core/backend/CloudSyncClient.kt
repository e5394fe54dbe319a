package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/**
 * Cloud backend used by [CloudSyncService] for tournament records, profiles
 * and avatars. [R] is the backend's tournament record type.
 */
interface CloudSyncClient<R> {
    /**
     * [userId] is the signed-in account this upload is attributed to,
     * passed per call rather than stored on the client.
     */
    suspend fun uploadTournament(
        record: R,
        userId: String,
    )

    /** Cloud tournament records for the signed-in owner. */
    suspend fun fetchTournaments(userId: String): List<R>

    /**
     * Nullable return. CloudSyncService.remoteIdentity also turns any non-cancellation failure
     * into null, so its callers cannot tell a missing profile from a failed fetch.
     */
    suspend fun fetchProfile(userId: String): RemoteUser?

    /**
     * Uploads [data] as the signed-in user's avatar and returns its URL.
     */
    suspend fun uploadAvatar(
        data: ByteArray,
        userId: String,
        contentType: String,
    ): String

    /** Publishes the person identity; returns the cloud `person_id` to link. */
    suspend fun uploadProfile(
        profile: ProfileUpload,
        userId: String,
    ): PersonID

    /**
     * Removes the signed-in user's own avatar object. A no-op by default.
     */
    suspend fun deleteAvatar(userId: String) {}
}
