package com.tellarex.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellarex.app.R
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * CompositionLocal providing a callback that opens a person's profile by id.
 * null means avatars don't open a profile on tap.
 */
val LocalOnePadelOpenPerson = staticCompositionLocalOf<((String) -> Unit)?> { null }

/**
 * A person face: photo when the persona has one, otherwise a landscape avatar, initials
 * or a person glyph. When a `personId` is present and [LocalOnePadelOpenPerson] provides a
 * navigator, tapping opens that person's profile; otherwise the avatar is decorative.
 *
 * Manual-entry personas without an account (other than the viewer) get the manual-entry
 * badge; tapping them shows the manual-entry info sheet.
 */
@Composable
fun OnePadelAvatar(
    face: OnePadelFace,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
) {
    val navigate = LocalOnePadelOpenPerson.current
    // Hidden persona: render the avatar but without a tap target.
    val personId = if (face.isHidden) null else face.personId
    val openHint = stringResource(R.string.common_avatar_opens_profile)

    // Manual-entry personas take this branch before the navigation check, so tapping them opens
    // the info sheet even when a navigator and a person id are present.
    if (face.isManualWithoutAccount && !face.isViewer) {
        var showInfo by remember { mutableStateOf(false) }
        val manualHint = stringResource(R.string.manual_entry_hint)
        Box(
            modifier = modifier
                .clickable(role = Role.Button) { showInfo = true }
                // Avatar and manual-entry badge merged into one a11y element.
                .semantics(mergeDescendants = true) {
                    contentDescription = face.name
                    stateDescription = manualHint
                }
                .testTag("manualEntry.face"),
        ) {
            OnePadelManualEntryMarked(isOn = true, size = size) {
                AvatarFace(face, size)
            }
        }
        if (showInfo) {
            OnePadelManualEntryInfoSheet(name = face.name, onDismiss = { showInfo = false })
        }
        // Returning here keeps the avatar from also being drawn by the tappable or decorative
        // branch below.
        return
    }

    // Both a navigator and an id are required; otherwise the avatar gets no tap target and no
    // accessibility node.
    if (navigate != null && personId != null) {
        // Tappable avatar: a clickable Box that opens the person's profile.
        Box(
            modifier = modifier
                .clip(CircleShape)
                .clickable(role = Role.Button) { navigate(personId) }
                // Merged into one element named after the person, with a labelled click action.
                .semantics(mergeDescendants = true) {
                    contentDescription = face.name
                    // Returning true reports the accessibility click as handled, matching the
                    // pointer click above.
                    onClick(label = openHint, action = {
                        navigate(personId); true
                    })
                },
        ) {
            AvatarFace(face, size)
        }
    } else {
        // Decorative avatar: hidden from accessibility.
        Box(modifier = modifier.semantics { hideFromAccessibility() }) {
            AvatarFace(face, size)
        }
    }
}

/** Builds a face from a name only and renders it. */
@Composable
fun OnePadelAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    isViewer: Boolean = false,
) {
    OnePadelAvatar(OnePadelFace(name, isViewer = isViewer), modifier, size)
}

@Composable
private fun AvatarFace(face: OnePadelFace, size: Dp) {
    val colors = OnePadelTheme.colors
    // Hidden persona: no photo, no landscape key and no ring of its own.
    val hidden = face.isHidden
    val homonymMark = OnePadelHomonymMark.of(face.name)
    // One ring by precedence: the homonym mark ring, then the viewer ring, otherwise the
    // hairline separator.
    val (ringColor, ringWidth) = when {
        // Hidden faces skip both coloured rings and fall through to the separator. A homonym mark
        // outranks the viewer ring. The width is 8% of the size with a 2 dp floor: at 56 dp that
        // gives 4.48 dp, and at 20 dp it gives 2 dp.
        homonymMark != null && !hidden ->
            colors.homonymMarks.forMark(homonymMark) to maxOf(2.dp, size * 0.08f)
        !hidden && face.isViewer ->
            colors.results.favor to OnePadelAvatarRing.width(size)
        else ->
            colors.details.separator to 1.dp
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(colors.surfaces.raised)
            .border(ringWidth, ringColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Fill order is photo, then landscape avatar, then initials, then the person glyph. Hiding
        // a face removes the first two, leaving only initials or the glyph.
        val photo = if (hidden) null else face.photo
        val landscapeKey = if (hidden) null else face.landscapeKey
        if (photo != null) {
            // The image has no description of its own; the name comes from the parent Box, or the
            // face is hidden from accessibility.
            Image(
                bitmap = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else if (landscapeKey != null) {
            OnePadelLandscapeAvatar(key = landscapeKey, modifier = Modifier.fillMaxSize())
        } else {
            val initials = OnePadelAvatarInitials.make(face.name)
            // An empty initials result, for example from a name with no usable letters, falls back
            // to the glyph at half the avatar size.
            if (initials.isEmpty()) {
                Icon(
                    imageVector = Icons.Rounded.Person,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = colors.details.icon,
                )
            } else {
                // Type scales with the avatar. At 56 dp the font is about 20.2 sp with a 22.4 sp
                // line height.
                Text(
                    text = initials,
                    color = colors.headers.title,
                    maxLines = 1,
                    style =
                        TextStyle(
                            fontSize = (size.value * 0.36f).sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = (size.value * 0.4f).sp,
                        ),
                )
            }
        }
    }
}

/**
 * Avatar for the tab bar — 28 dp, always drawn with the viewer ring. Its semantics are
 * cleared, so it adds no accessibility node of its own.
 */
@Composable
fun OnePadelTabAvatar(face: OnePadelFace, modifier: Modifier = Modifier) {
    Box(modifier = modifier.clearAndSetSemantics {}) {
        // Forcing isViewer on a copy gives the tab avatar the viewer ring, unless the face is
        // hidden or a homonym mark takes precedence.
        AvatarFace(face.copy(isViewer = true), size = 28.dp)
    }
}
