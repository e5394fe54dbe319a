package com.tellarex.core.profile

import com.tellarex.core.backend.ProfileUpload
import com.tellarex.core.backend.RemoteUser
import com.tellarex.engine.PersonID
import com.tellarex.engine.newIdentifier

/**
 * The signed-in user's own profile: a name and, optionally, a preferred padel position, an
 * [email], a [phone], and a profile photo — either the [photoURL] from the sign-in account or a
 * [photoData] image the user picked themselves.
 *
 * [personID] is the stable person identity and [preferredPosition] the position the per-game
 * logger can pre-select. [linkedUserId] is the backend user the same person is tagged by; it is
 * `null` until the profile is linked.
 */
data class UserProfile(
    val id: String = newIdentifier(),
    val personID: PersonID = PersonID(),
    val name: String,
    val preferredPosition: PadelPosition? = null,
    val email: String? = null,
    val phone: String? = null,
    val linkedUserId: String? = null,
    val photoURL: String? = null,
    val photoData: ByteArray? = null,
) {
    /** The profile picture to show: the user's own [photoData] beats the [photoURL] on file; none if neither is set. */
    sealed interface Photo {
        /** No profile picture — show initials. */
        data object None : Photo

        /** The sign-in provider's picture at [url]. */
        data class Provider(val url: String) : Photo

        /** The user's own picture bytes. */
        class Own(val data: ByteArray) : Photo
    }

    /** The picture to render — [photoData] first, then [photoURL], else nothing. */
    val photo: Photo
        get() {
            // An empty byte array counts as no own photo, so the URL is used instead.
            photoData?.takeIf { it.isNotEmpty() }?.let { return Photo.Own(it) }
            photoURL?.let { return Photo.Provider(it) }
            return Photo.None
        }

    /** Up to two initials for the avatar placeholder (first letters of the first two words), or "" for a blank name. */
    val initials: String
        get() = name.split(' ')
            .filter { it.isNotEmpty() }
            .take(2)
            .mapNotNull { it.firstOrNull() }
            .joinToString("")
            .uppercase()

    /** Whether there is no real name to show yet. */
    val isEmpty: Boolean get() = name.trim().isEmpty()

    // ----- Photo

    /** How an edit changes the profile photo. */
    sealed interface PhotoEdit {
        /** Leave the current photo as it is. */
        data object Keep : PhotoEdit

        /** Replace it with the user's own picture [data]. */
        class Replace(val data: ByteArray) : PhotoEdit

        /** Drop the photo entirely (fall back to initials). */
        data object Remove : PhotoEdit
    }

    /** The user picked their own photo locally and it is not yet the one published at [photoURL]. */
    val hasUnpublishedPhoto: Boolean
        get() = when (val photo = photo) {
            is Photo.Own -> !ProfilePhoto.isPublished(photoURL, photo.data)
            else -> false
        }

    // ----- Profile import

    /** This profile overlaid with the signed-in account's details, keeping local preferences. */
    fun adopting(remote: RemoteUser): UserProfile {
        // After trimming, a blank remote name keeps the local name instead.
        val adoptedName = remote.displayName.trim()
        // An empty remote URL becomes null. A remote account without a photo therefore clears the
        // local photoURL.
        val adoptedPhotoURL = remote.photoUrl?.takeIf { it.isNotEmpty() }
        // The local photo is kept only when it is the one published at the remote URL.
        val ownPhoto = photoData?.takeIf { ProfilePhoto.isPublished(adoptedPhotoURL, it) }
        // id, personID, preferredPosition, email, phone and linkedUserId carry over unchanged.
        return copy(
            name = adoptedName.ifEmpty { name },
            photoURL = adoptedPhotoURL,
            photoData = ownPhoto,
        )
    }

    // ----- Cloud profile

    /** The fields published to the backend profile. */
    fun upload() = ProfileUpload(
        personId = personID,
        name = name,
        phone = phone,
        photoUrl = photoURL,
    )

    /**
     * Written by hand because a data class would compare the ByteArray by reference. contentEquals
     * compares the photo bytes, and two null photos count as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is UserProfile &&
            id == other.id &&
            personID == other.personID &&
            name == other.name &&
            preferredPosition == other.preferredPosition &&
            email == other.email &&
            phone == other.phone &&
            linkedUserId == other.linkedUserId &&
            photoURL == other.photoURL &&
            photoData.contentEquals(other.photoData)

    /**
     * Must agree with equals. The other fields hash as a list, and the photo adds its content
     * hash, which is 0 for null.
     */
    override fun hashCode(): Int =
        listOf(id, personID, name, preferredPosition, email, phone, linkedUserId, photoURL).hashCode() * 31 +
            photoData.contentHashCode()

    /**
     * Only id, personID and whether a link exists are shown; name, email, phone and the photo
     * bytes stay out.
     */
    override fun toString(): String =
        "UserProfile(id=$id, personID=${personID.rawValue}, linked=${linkedUserId != null})"

    companion object {
        /**
         * The profile as it comes out of the edit sheet: identity fields ([id], [personID], [email],
         * [phone], [linkedUserId]) survive; [photo] decides whether there is a picture (and, for a fresh
         * one, which). A removed picture drops the remote URL too.
         */
        fun updated(
            existing: UserProfile?,
            name: String,
            preferredPosition: PadelPosition?,
            photo: PhotoEdit = PhotoEdit.Keep,
        ): UserProfile {
            val photoData = when (photo) {
                PhotoEdit.Keep -> existing?.photoData
                // Clearing both photo fields makes photo resolve to None.
                PhotoEdit.Remove -> null
                is PhotoEdit.Replace -> photo.data
            }
            // Replace keeps the old URL, so the new bytes show first and count as unpublished
            // until they match it.
            val photoURL = when (photo) {
                PhotoEdit.Remove -> null
                else -> existing?.photoURL
            }
            // With no existing profile, id and personID are new and email, phone and linkedUserId
            // are null.
            return UserProfile(
                id = existing?.id ?: newIdentifier(),
                personID = existing?.personID ?: PersonID(),
                name = name,
                preferredPosition = preferredPosition,
                email = existing?.email,
                phone = existing?.phone,
                linkedUserId = existing?.linkedUserId,
                photoURL = photoURL,
                photoData = photoData,
            )
        }
    }
}
