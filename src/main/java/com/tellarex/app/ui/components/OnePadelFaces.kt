package com.tellarex.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import com.tellarex.core.people.OnePadelPerson
import com.tellarex.core.profile.UserProfile
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player

/** Resolves player names/faces for display helpers by joining stable persons to profile/assets. */
class OnePadelFaces(
    people: List<OnePadelPerson>,
    val hidden: Set<PersonID>,
    val profile: UserProfile?,
    private val photos: Map<PersonID, ImageBitmap> = emptyMap(),
) {
    private val peopleById = people.associateBy { it.id }

    /**
     * An empty profile counts as no viewer.
     */
    val viewerId: PersonID?
        get() = profile?.takeUnless { it.isEmpty }?.personID

    fun person(id: PersonID): OnePadelPerson? = peopleById[id]

    /**
     * Raw ids are compared ignoring case.
     */
    fun isViewer(id: PersonID): Boolean = viewerId?.rawValue.equals(id.rawValue, ignoreCase = true)

    /**
     * The viewer is never treated as hidden, even when listed in hidden.
     */
    fun isHidden(id: PersonID): Boolean = id in hidden && !isViewer(id)

    fun face(name: String, id: PersonID?): OnePadelFace =
        if (id == null) OnePadelFace(name = name)
        else OnePadelFace(
            name = name,
            personId = id.rawValue,
            photo = photos[id],
            landscapeKey = OnePadelLandscapeKey.forId(id.rawValue),
            isViewer = isViewer(id),
            isHidden = isHidden(id),
            isManualWithoutAccount = false,
        )

    fun face(player: Player): OnePadelFace = face(player.name, player.personID)

    fun photoSource(id: PersonID): Any? {
        // Hidden people get no photo source, even when one exists.
        if (isHidden(id)) return null
        // Only the viewer's own profile photo is considered.
        val viewerPhoto = if (isViewer(id)) profile?.photo else null
        // The viewer's own uploaded photo wins over the person's photoURL. A provider photo is
        // used only when there is no URL.
        if (viewerPhoto is UserProfile.Photo.Own) return viewerPhoto.data
        peopleById[id]?.photoURL?.let { return it }
        return (viewerPhoto as? UserProfile.Photo.Provider)?.url
    }
}
