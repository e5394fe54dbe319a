/*
 * Implements CloudSyncClient without any remote work: uploads are discarded, fetches come back
 * empty or null.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/** Sync client that does nothing; avatar uploads fail as not configured. */
public class NoOpSyncClient<R> : CloudSyncClient<R> {
    override suspend fun uploadTournament(record: R, userId: String) = Unit
    /**
     * Callers always see no remote tournaments.
     */
    override suspend fun fetchTournaments(userId: String): List<R> = emptyList()
    /**
     * Hands back the profile's own personId unchanged, since nothing stores the profile.
     */
    override suspend fun uploadProfile(profile: ProfileUpload, userId: String): PersonID = profile.personId
    override suspend fun fetchProfile(userId: String): RemoteUser? = null
    override suspend fun uploadAvatar(data: ByteArray, userId: String, contentType: String): String =
        throw AuthServiceError.NotConfigured
}
