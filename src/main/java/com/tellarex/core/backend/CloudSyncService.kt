package com.tellarex.core.backend

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.engine.PersonID
import java.util.concurrent.CancellationException

/**
 * Orchestrates backend uploads from the local source of truth. Local save stays
 * authoritative; cloud sync only runs when a user is signed in, and upload
 * failures are handled quietly instead of being thrown to the caller.
 *
 * Each op self-gates on [auth].
 */
class CloudSyncService<R>(
    private val client: CloudSyncClient<R>,
    /** Signed-in account source; per-op attribution travels to the
     * client as a parameter from here, never stored on it. */
    private val auth: AuthStateProvider,
    private val queue: SyncQueue,
    private val prefs: KeyValueStore,
    /** Extract the sync record id from a tournament record. */
    private val recordId: (R) -> String,
) {
    /**
     * Uploads when the user is signed in; otherwise queues the record so it
     * can be drained later.
     */
    suspend fun syncTournament(record: R) {
        // When signed out, the id is queued without an account. The failure path in upload queues
        // it under the user id instead.
        val userId = auth.currentUserId ?: run {
            queue.enqueue(recordId(record))
            return
        }
        upload(record, userId)
    }

    /** Drain queued records for the signed-in account. Looks up each id in
     * [records] and uploads it; ids with no matching record are dropped from
     * the queue, and failed uploads are re-queued quietly.
     */
    suspend fun flushPendingQueue(records: List<R>) {
        // When signed out, nothing is drained and the queue is left as it is.
        val userId = auth.currentUserId ?: return
        for (id in queue.pendingIds(userId)) {
            // Each record id goes through uuidParam before it is compared with the queued id.
            val match = records.find { recordId(it).uuidParam() == id }
            if (match == null) {
                // Without this, an id with no matching record would stay queued and be looked up
                // again on every flush.
                queue.remove(id)
                continue
            }
            // The id leaves the queue only after a successful upload. A failure queues it again
            // under userId.
            upload(match, userId, removeOnSuccess = true)
        }
    }

    /** IDs of tournaments queued for upload for [accountId] but not yet flushed. */
    fun pendingRecordIds(accountId: String): Set<String> {
        return queue.pendingIds(accountId).toSet()
    }

    /**
     * Remote profile of the signed-in user; null when no user is signed in
     * or the fetch fails.
     */
    suspend fun remoteIdentity(): RemoteUser? {
        val userId = auth.currentUserId ?: return null
        return try {
            client.fetchProfile(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Publishes the local profile identity and returns the linked `person_id`.
     * Returns [ProfilePersonSync.Unavailable] when no user is signed in and
     * [ProfilePersonSync.Failed] when the upload fails.
     */
    suspend fun syncProfile(profile: ProfileUpload): ProfilePersonSync {
        val userId = auth.currentUserId ?: return ProfilePersonSync.Unavailable
        return try {
            val uploaded = client.uploadProfile(profile, userId)
            ProfilePersonSync.Linked(uploaded)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ProfilePersonSync.Failed
        }
    }

    /**
     * Keeps "no user signed in" apart from "upload failed" so callers can treat them differently.
     */
    sealed class ProfilePersonSync {
        data class Linked(
            val personId: PersonID,
        ) : ProfilePersonSync()

        data object Unavailable : ProfilePersonSync()
        data object Failed : ProfilePersonSync()
    }

    /**
     * Never throws except on cancellation; a failed upload is queued under userId. From
     * syncTournament, a success leaves the queue untouched.
     */
    private suspend fun upload(
        record: R,
        userId: String,
        removeOnSuccess: Boolean = false,
    ) {
        try {
            client.uploadTournament(record, userId)
            if (removeOnSuccess) queue.remove(recordId(record))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            queue.enqueue(recordId(record), userId)
        }
    }

    companion object {
        /**
         * Stores the account id whose local profile has not yet been
         * published.
         */
        const val UNPUBLISHED_PROFILE_KEY: String = "onepadel.profile.unpublishedAccount"
    }

    /**
     * False when the marker holds a different account or nothing at all.
     */
    fun hasUnpublishedProfile(userId: String): Boolean = prefs.getString(UNPUBLISHED_PROFILE_KEY) == userId

    fun markUnpublishedProfile(userId: String) {
        prefs.putString(UNPUBLISHED_PROFILE_KEY, userId)
    }

    fun clearUnpublishedProfile(userId: String) {
        // Clears only this account's marker, so a marker stored for another account survives.
        if (hasUnpublishedProfile(userId)) prefs.putString(UNPUBLISHED_PROFILE_KEY, null)
    }
}
