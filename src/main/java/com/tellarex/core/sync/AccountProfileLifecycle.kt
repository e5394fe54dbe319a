/*
 * Reconciles the locally stored profile with auth events. On sign-in it decides whether the cached
 * profile belongs to the signing-in account, merges session and remote identity data into it,
 * picks a provider avatar, saves and publishes the result, then refreshes push registration. A
 * one-time cleanup, gated by an integer preference, clears a stored default provider avatar.
 * Sign-out and account deletion hand push release to the registrar, and after deletion the local
 * contact fields are blanked.
 */
package com.tellarex.core.sync

import com.tellarex.core.auth.AccountLifecycle
import com.tellarex.core.auth.AuthSession
import com.tellarex.core.auth.OnePadelPushSessionCredentials
import com.tellarex.core.backend.CloudSyncService
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.OnePadelPushRegistrar
import com.tellarex.core.profile.OnePadelProviderPhotoModel
import com.tellarex.core.profile.ProfileStore
import com.tellarex.core.profile.ProviderPhotoInspector
import com.tellarex.core.profile.UserProfile

/**
 * Bridges auth/account lifecycle events to profile ownership and push-token cleanup.
 * The class holds no mutable state, so overlapping calls are not queued
 * (callers must not assume serial ordering across suspend points).
 */
class AccountProfileLifecycle(
    private val profiles: ProfileStore,
    private val profileSync: ProfileSync,
    private val service: CloudSyncService<*>,
    private val push: OnePadelPushRegistrar,
    private val photoInspector: ProviderPhotoInspector = ProviderPhotoInspector.AcceptAll,
    private val prefs: KeyValueStore? = null,
    private val providerPhoto: OnePadelProviderPhotoModel? = null,
) : AccountLifecycle {

    override suspend fun signedIn(session: AuthSession): Boolean {
        val loaded = profiles.profile.value
        // A profile linked to a different user id is discarded; an unlinked profile (null
        // linkedUserId) is kept and claimed by this session.
        val ownedByAnotherAccount = loaded?.linkedUserId != null && loaded.linkedUserId != session.userId
        // Example: loaded is linked to "u1" and the session is "u2", so work starts from a blank
        // profile with an empty name.
        var profile = (if (ownedByAnotherAccount) null else loaded) ?: UserProfile(name = "")
        profile = profile.copy(
            email = session.email ?: profile.email,
            phone = session.phone ?: profile.phone, // session value wins when present
            linkedUserId = session.userId,
        )
        // When the same user has an unpublished draft, remote identity is not adopted, so local
        // edits are not overwritten.
        val sameOwnerHasUnpublishedDraft = loaded?.linkedUserId == session.userId &&
            service.hasUnpublishedProfile(session.userId)
        val remote = service.remoteIdentity()
        if (remote != null) {
            if (!sameOwnerHasUnpublishedDraft) {
                val localPhoto = profile.photoData
                profile = profile.adopting(remote)
                // The local photo is restored only when the remote has no photo and the profile
                // was previously unlinked.
                if (remote.photoUrl == null && loaded?.linkedUserId == null && localPhoto != null) {
                    // Keep a photo picked before the profile was linked to an account.
                    profile = profile.copy(photoData = localPhoto)
                }
            }
            // The remote phone fills only a missing phone, even when a draft blocked adoption.
            if (profile.phone == null) {
                profile = profile.copy(phone = remote.phone)
            }
        }
        val sessionName = session.fullName?.trim().orEmpty()
        if (profile.isEmpty && sessionName.isNotEmpty()) {
            profile = profile.copy(name = sessionName)
        }
        val avatarUrl = session.avatarUrl
        // The session avatar is considered only without a remote identity and when the profile has
        // no photo of any kind.
        val useGooglePhoto = remote == null && profile.photoURL == null && profile.photoData == null && avatarUrl != null
        // isDefaultAvatar returns a nullable Boolean; null means the inspector could not decide.
        val avatarIsDefault = if (useGooglePhoto) photoInspector.isDefaultAvatar(avatarUrl) else null
        // Both false and null keep the URL; only a definite true drops it.
        if (useGooglePhoto) profile = profile.copy(photoURL = if (avatarIsDefault != true) avatarUrl else null)
        // An undecided check resets the cleanup flag to 0, so cleanUpDefaultProviderPhoto inspects
        // the URL again later.
        if (useGooglePhoto && avatarIsDefault == null) prefs?.putInt(DEFAULT_PHOTO_CLEANUP_KEY, 0)
        profiles.save(profile)
        profileSync.publishProfile(profile)
        // Reads the profile back from the store after saving, rather than using the local copy.
        providerPhoto?.let { model ->
            profiles.profile.value?.let { saved ->
                val avatarIsCustomPhoto = session.avatarUrl?.let {
                    // Counts as custom only when the saved profile shows no photo and the
                    // inspector definitely says the avatar is not the default.
                    saved.photo == UserProfile.Photo.None && photoInspector.isDefaultAvatar(it) == false
                } ?: false
                model.fillOnSignIn(session.provider, saved.photoURL, saved.photoData != null, avatarIsCustomPhoto)
            }
        }
        push.refresh()
        // True means the profile still has no name, so the caller can ask for one.
        return profile.name.isBlank()
    }

    /** Removes a stored Google default-avatar URL once; progress is tracked under [DEFAULT_PHOTO_CLEANUP_KEY]. */
    suspend fun cleanUpDefaultProviderPhoto() {
        val local = prefs ?: return
        if (local.getInt(DEFAULT_PHOTO_CLEANUP_KEY) != 0) return
        val profile = profiles.profile.value ?: return
        val url = profile.photoURL
        // A missing or non-Google URL marks the cleanup done without inspecting anything.
        if (url == null || !url.contains("googleusercontent.com")) {
            local.putInt(DEFAULT_PHOTO_CLEANUP_KEY, 1)
            return
        }
        // An undecided inspection returns before the flag is set, so a later call retries.
        val isDefault = photoInspector.isDefaultAvatar(url) ?: return
        local.putInt(DEFAULT_PHOTO_CLEANUP_KEY, 1)
        if (!isDefault) return
        // Re-reads after the suspending check and skips if the photo changed in the meantime.
        val current = profiles.profile.value ?: return
        if (current.photoURL != url) return
        val updated = current.copy(photoURL = null)
        profiles.save(updated)
        // Unlinked profiles are only saved locally, never published.
        if (current.linkedUserId == null) return
        profileSync.publishProfile(updated)
    }

    override suspend fun saveName(name: String) {
        // Does nothing when no profile is loaded.
        val profile = profiles.profile.value ?: return
        val updated = profile.copy(name = name)
        profiles.save(updated)
        profileSync.publishProfile(updated)
    }

    override suspend fun signingOut(credentials: OnePadelPushSessionCredentials?) {
        push.releaseForSignOut(credentials)
    }

    override suspend fun deletingAccount(credentials: OnePadelPushSessionCredentials?) {
        push.releaseForAccountDeletion(credentials)
    }

    override suspend fun accountDeleted() {
        // Scrub the deleted account's contact details from the local profile.
        val profile = profiles.profile.value ?: return
        // Name, photo and account link are kept.
        profiles.save(profile.copy(email = null, phone = null))
    }

    private companion object {
        /**
         * The stored value 0 means cleanup is pending and 1 means it is done.
         */
        const val DEFAULT_PHOTO_CLEANUP_KEY = "profile.defaultGooglePhotoCleanup.v1"
    }
}
