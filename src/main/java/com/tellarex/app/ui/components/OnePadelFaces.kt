package com.tellarex.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import com.tellarex.core.people.OnePadelPerson
import com.tellarex.core.profile.UserProfile
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import com.tellarex.app.rememberAppContainer
import com.tellarex.core.profile.OnePadelPhotoUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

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

/**
 * Observes the roster, hidden players, and own profile, and turns them into a [OnePadelFaces].
 *
 * [preload] additionally loads the photos of the given people; once any have loaded, the
 * returned value is a new [OnePadelFaces] that carries them, so always use the returned value.
 */
@Composable
fun rememberOnePadelFaces(preload: Set<PersonID> = emptySet()): OnePadelFaces {
    val container = rememberAppContainer()
    val context = LocalContext.current
    val people by container.people.people.collectAsStateWithLifecycle()
    val hidden by container.hiddenPeople.hidden.collectAsStateWithLifecycle()
    // The viewer's own profile feeds the faces as well.
    val ownProfile by container.profiles.profile.collectAsStateWithLifecycle()
    // Rebuilt only when roster, hidden set or own profile change.
    val faces = remember(people, hidden, ownProfile) {
        OnePadelFaces(people, hidden, ownProfile)
    }
    // Only people that have a photo source are loaded; the map is the restart key for the load
    // below.
    val sources = preload.mapNotNull { id -> faces.photoSource(id)?.let { id to it } }.toMap()
    val photos by produceState<Map<PersonID, ImageBitmap>>(initialValue = emptyMap(), sources) {
        // With nothing to preload, earlier photos are dropped so the plain faces come back.
        value = if (sources.isEmpty()) {
            emptyMap()
        } else {
            withContext(Dispatchers.IO) {
                // Photos that fail to load are left out rather than failing the whole map.
                sources.mapNotNull { (id, source) ->
                    loadOnePadelPhoto(context, source)?.let { id to it }
                }.toMap()
            }
        }
    }
    // Until photos have loaded, the plain faces are returned.
    return if (photos.isEmpty()) faces else remember(faces, photos) {
        OnePadelFaces(people, hidden, ownProfile, photos)
    }
}

/**
 * The face of an arbitrary person by name and optional id, with their photo loaded.
 */
@Composable
fun rememberOnePadelFace(
    name: String,
    personId: PersonID?,
): OnePadelFace {
    val faces = rememberOnePadelFaces()
    val photo = rememberPhoto(personId?.let(faces::photoSource))
    // The photo is null until it loads, so the face first shows without one.
    return faces.face(name, personId).copy(photo = photo)
}

/**
 * The viewer's own face: name, person id and profile photo, or null while the profile is empty.
 */
@Composable
fun rememberViewerFace(): OnePadelFace? {
    val ownProfile by rememberAppContainer().profiles.profile.collectAsStateWithLifecycle()
    // An empty profile counts as no viewer, giving null.
    val own = ownProfile?.takeUnless { it.isEmpty }
    val photoSource: Any? = when (val p = own?.photo) {
        is UserProfile.Photo.Own -> p.data
        is UserProfile.Photo.Provider -> p.url
        else -> null
    }
    val photo = rememberPhoto(photoSource)
    return own?.let {
        OnePadelFace(
            name = it.name,
            personId = it.personID.rawValue,
            photo = photo,
            landscapeKey = OnePadelLandscapeKey.forId(it.personID.rawValue),
        )
    }
}

/**
 * One player avatar for one roster identity, with its photo loaded; callers own only where it
 * sits.
 */
@Composable
fun OnePadelPersonAvatar(
    faces: OnePadelFaces,
    personId: PersonID,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    fallbackPhotoUrl: String? = null,
    fullPhoto: Boolean = false,
) {
    // The roster's photo wins; the fallback URL is used only when the roster has none.
    val photoSource: Any? = faces.photoSource(personId) ?: fallbackPhotoUrl
    // Full-size only when asked for; otherwise avatar sizing.
    val photo = rememberPhoto(photoSource, 1080.takeIf { fullPhoto } ?: 256)
    // No open-person action inside this avatar.
    CompositionLocalProvider(LocalOnePadelOpenPerson provides null) {
        OnePadelAvatar(faces.face(name, personId).copy(photo = photo), modifier, size)
    }
}

/**
 * Loads and decodes one profile photo, starting from the [OwnPhotoCache] entry when there is
 * one. Null until the photo arrives.
 */
@Composable
fun rememberPhoto(
    source: Any?,
    pixels: Int = 256,
): ImageBitmap? {
    val context = LocalContext.current
    // Starts from the cached bitmap, so a cached photo shows on the first frame; the load restarts
    // whenever source or pixels change.
    return produceState<ImageBitmap?>(OwnPhotoCache.cached(source), source, pixels) {
        value = source?.let { loadOnePadelPhoto(context, it, pixels) }
    }.value
}

/**
 * Embedded bytes come from the [OwnPhotoCache] or are decoded; provider URLs are fetched
 * thumbnail-first at the caller's pixel budget via [OnePadelPhotoUrl.sized].
 *
 * When the sized URL yields nothing, it is remembered in [MissingThumbnails] and the full-size
 * original is fetched instead. Exceptions map to null.
 */
suspend fun loadOnePadelPhoto(
    context: Context,
    source: Any,
    pixels: Int = 256,
): ImageBitmap? = try {
    when (source) {
        is ByteArray -> OwnPhotoCache.cached(source) ?: OwnPhotoCache.decode(source)
        // Everything else is a provider URL: thumbnail first, the original when the thumbnail
        // is missing.
        is String -> run {
            val small = OnePadelPhotoUrl.sized(source, pixels)
            // Derived from the sized URL; null means there is no larger version to fall back to.
            val original = OnePadelPhotoUrl.fullSize(small)
            // A sized URL that was missing once isn't retried.
            if (original == null || small !in MissingThumbnails.urls) {
                download(context, small)?.let { return@run it }
            }
            // With no original there is nothing else to fetch, so the result is null.
            original ?: return@run null
            // Reaching this line means the thumbnail yielded nothing, so later loads go straight
            // to the original.
            MissingThumbnails.urls.add(small)
            download(context, original)
        }
        else -> null
    }
} catch (cancelled: CancellationException) {
    // Cancellation must propagate.
    throw cancelled
} catch (error: Exception) {
    // Any other failure just means no photo.
    null
}

/**
 * Fetches one URL through the shared Coil loader; null when no image came back.
 */
private suspend fun download(
    context: Context,
    url: String,
): ImageBitmap? {
    val result = SingletonImageLoader.get(context).execute(
        ImageRequest.Builder(context).data(url).allowHardware(false).build(),
    )
    return result.image?.toBitmap()?.asImageBitmap()
}
