package com.tellarex.core.sync

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.core.backend.CloudSyncClient
import com.tellarex.core.backend.CloudSyncService
import com.tellarex.core.profile.ProfilePhoto
import com.tellarex.core.profile.ProfileStore
import com.tellarex.core.profile.UserProfile
import java.util.concurrent.CancellationException

/** Keeps the user's row — name and avatar — on the backend. */
class ProfileSync(
    private val client: CloudSyncClient<*>,
    private val service: CloudSyncService<*>,
    private val auth: AuthStateProvider,
    private val profiles: ProfileStore,
) {

    /**
     * Uploads a chosen photo that is not yet published and hands back the profile carrying its
     * published URL. Best-effort: a failed upload leaves the profile unchanged.
     */
    suspend fun syncAvatar(profile: UserProfile): UserProfile {
        val userId = auth.currentUserId ?: return profile
        val data = (profile.photo as? UserProfile.Photo.Own)?.data ?: return profile
        // Skips re-uploading bytes that already match the published URL.
        if (ProfilePhoto.isPublished(profile.photoURL, data)) return profile

        val uploadedUrl = quietly {
            client.uploadAvatar(data = data, userId = userId, contentType = "image/jpeg")
        } ?: return profile

        val published = ProfilePhoto.publishedURL(uploadedUrl, data)
        // Only update the stored profile if it still holds the photo we uploaded — the user may
        // have picked a different one while the upload slept.
        val stored = profiles.profile.value
        // ByteArray needs contentEquals, since == would only match the same array.
        if (stored != null && stored.photoData.contentEquals(data)) profiles.save(stored.copy(photoURL = published))

        // The caller gets the new URL even when the stored profile has moved on to another photo.
        return profile.copy(photoURL = published)
    }

    /**
     * Sends the linked profile to the backend and adopts whatever person it answers with.
     */
    suspend fun publishProfile(profile: UserProfile): CloudSyncService.ProfilePersonSync {
        val userId = auth.currentUserId
            ?: return CloudSyncService.ProfilePersonSync.Unavailable

        // Flag the row before anything awaits, so an interrupted publish still leaves the marker
        // for the reconcile.
        service.markUnpublishedProfile(userId)

        val synced = syncAvatar(profile)

        // Drop a cleared photo from the backend too, so other users stop seeing it.
        if (synced.photo == UserProfile.Photo.None) quietly { client.deleteAvatar(userId) }

        val body = synced.upload()
        val response = service.syncProfile(body)
        if (response is CloudSyncService.ProfilePersonSync.Linked) {
            // Everything is held (avatar URL included), so the reconcile has nothing left to do.
            if (!synced.hasUnpublishedPhoto) {
                // The marker stays set when the response isn't Linked or a photo is still
                // unpublished, so the next reconcile publishes again.
                service.clearUnpublishedProfile(userId)
            }

            // Saves only when the backend answers with a different person.
            if (response.personId != synced.personID) {
                profiles.save(synced.copy(personID = response.personId))
            }
        }

        return response
    }

    /** Pushes the profile as it stands, if there is one. */
    suspend fun publishCurrentProfile() {
        if (auth.currentUserId == null) return
        val profile = profiles.profile.value ?: return
        publishProfile(profile)
    }

    /**
     * Brings the local profile in line with the backend: pushes it again when a publish was left
     * unfinished, otherwise adopts the backend's row and saves it if anything changed.
     */
    suspend fun reconcileProfile() {
        val userId = auth.currentUserId ?: return
        val local = profiles.profile.value ?: return
        // Only act on a profile linked to the signed-in account.
        if (local.linkedUserId != userId) return

        // A half-finished write is about the local profile, so it takes priority over a pull.
        if (service.hasUnpublishedProfile(userId) || local.hasUnpublishedPhoto) {
            publishProfile(local)
            return
        }

        // A failed fetch ends the reconcile and leaves the local profile as it is.
        val remote = quietly { client.fetchProfile(userId) } ?: return
        val adopted = local.adopting(remote)

        // Only name, photo URL and photo bytes count as a change, so an identical pull writes
        // nothing.
        if (
            adopted.name != local.name ||
            adopted.photoURL != local.photoURL ||
            !adopted.photoData.contentEquals(local.photoData)
        ) {
            profiles.save(adopted)
        }
    }

    /** Runs [block], turning any failure except cancellation into null. */
    private suspend fun <T> quietly(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancelling the calling coroutine still cancels
            // it instead of turning into a null result.
            throw e
        } catch (e: Exception) {
            null
        }
}
