package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.R
import com.tellarex.app.ui.components.LocalOnePadelOpenPerson
import com.tellarex.app.ui.components.OnePadelAvatarRing
import com.tellarex.app.ui.components.OnePadelLandscapeAvatar
import com.tellarex.app.ui.components.OnePadelManualEntryInfoSheet
import com.tellarex.app.ui.components.OnePadelManualEntryMarked
import com.tellarex.app.ui.components.rememberPhoto
import com.tellarex.app.ui.components.rememberViewerFace
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.series.ConvocatoriaFace
import com.tellarex.core.series.ConvocatoriaPlaceSlot
import com.tellarex.core.series.ConvocatoriaPlaces
import com.tellarex.core.series.ConvocatoriaPlacesTally

/**
 * Returns, for a face, the action that opens its profile, or `null` when
 * there is no person to open. The viewer's own face falls back to the
 * viewer's person id.
 */
@Composable
fun rememberFaceOpener(): (ConvocatoriaFace) -> (() -> Unit)? {
    val openPerson = LocalOnePadelOpenPerson.current
    val viewerPersonId = rememberViewerFace()?.personId
    // Keyed on both inputs, so the returned opener is rebuilt when the viewer's id or the open
    // action changes; faces themselves are not keys.
    return remember(viewerPersonId, openPerson) {
        { face: ConvocatoriaFace ->
            val personId = face.personId ?: viewerPersonId.takeIf { face.isMe }
            if (openPerson != null && personId != null) {
                val open: () -> Unit = { openPerson(personId) }
                open
            } else {
                // No open action in scope, or no person id, means no tap target.
                null
            }
        }
    }
}

/**
 * Circle for a place slot. People show their photo, else their landscape
 * avatar, else their initial, else a neutral icon. Free and waiting places
 * are dashed outlines; the waiting one is more muted. The viewer's own
 * circle uses the viewer's photo and gets a ring.
 *
 * [separatorColor], if set, draws a thin ring in that color so that
 * overlapping circles read as distinct circles.
 */
@Composable
internal fun ConvocatoriaPlaceCircle(
    kind: PlaceCircleKind,
    size: Dp = 44.dp,
    separatorColor: Color? = null,
) {
    val c = OnePadelTheme.colors
    val mine = when (kind) {
        is PlaceCircleKind.Person -> kind.face.isMe
        is PlaceCircleKind.Taken -> kind.isMe
        else -> false
    }
    // The viewer face is only read for the viewer's own circle; for everyone else it stays null,
    // so nothing below can pick up the viewer's photo or landscape key.
    val viewerFace = if (mine) rememberViewerFace() else null
    val face = (kind as? PlaceCircleKind.Person)?.face
    // A manual face without an account gets the "added by hand" mark.
    val manual = face?.isManualWithoutAccount == true && !face.isMe
    OnePadelManualEntryMarked(manual, size) {
    Box(
        Modifier.size(size).semantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center,
    ) {
        // The viewer's circle leaves room for its ring.
        val inner = if (mine) size - 6.dp else size
        when (kind) {
            PlaceCircleKind.Free, PlaceCircleKind.Waiting -> {
                // Dashed outline; waiting places are more muted.
                val opacity = if (kind == PlaceCircleKind.Waiting) 0.65f * 0.45f else 1f * 0.45f
                DashedCircle(inner, c.details.icon.copy(alpha = opacity))
            }
            is PlaceCircleKind.Person, is PlaceCircleKind.Taken -> {
                Box(
                    Modifier.size(inner).clip(CircleShape).background(c.surfaces.raised),
                    contentAlignment = Alignment.Center,
                ) {
                    // For the viewer the URL is always null, so only the viewer's own photo can
                    // show there.
                    val realPhoto = rememberPhoto(if (mine) null else face?.photoUrl)
                    // The viewer's own circle shows the viewer's photo; without a
                    // photo, the landscape avatar; without it, the initial.
                    val photo = if (mine) viewerFace?.photo else realPhoto
                    val landscapeKey =
                        face?.avatarKey ?: viewerFace?.landscapeKey
                    when {
                        photo != null -> Image(
                            photo,
                            null,
                            Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // An anonymous taken place has no face, so unless it is the viewer's it
                        // falls through to the icon.
                        landscapeKey != null && (face != null || mine) -> OnePadelLandscapeAvatar(landscapeKey, Modifier.fillMaxSize())
                        // Example: a 38.dp inner circle gives a 14.44sp initial.
                        face != null && face.initial.isNotEmpty() ->
                            Text(face.initial, style = TextStyle(fontSize = (0.38f * inner.value).sp, fontWeight = FontWeight.SemiBold), color = c.content.primary)
                        else -> Icon(Icons.Rounded.Person, null, Modifier.size(size * 0.5f), tint = c.details.icon)
                    }
                }
            }
        }
        if (separatorColor != null) {
            // The width is 8% of the size, with 1.5.dp as the minimum. A 24.dp circle gets
            // 1.92.dp, while an 18.dp circle would get 1.5.dp rather than 1.44.dp.
            val ringWidth = maxOf(1.5.dp, size * 0.08f)
            // Drawn after the content and on the inner bounds, so it covers the circle's edge.
            Box(
                Modifier.size(inner).border(ringWidth, separatorColor, CircleShape),
            )
        }
        // Drawn last over the full size, so it sits above the separator and the content.
        if (mine) {
            // Viewer ring in the favor color.
            Box(
                Modifier.size(size).border(
                    OnePadelAvatarRing.width(size),
                    c.results.favor,
                    CircleShape,
                ),
            )
        }
    }
    }
}

/** Dashed circle outline for places without a person. */
@Composable
private fun DashedCircle(size: Dp, color: Color) {
    val density = LocalDensity.current
    Canvas(Modifier.size(size)) {
        val stroke = with(density) { 1.5.dp.toPx() }
        val dash = with(density) { 3.dp.toPx() }
        drawCircle(
            color = color,
            radius = (this.size.minDimension - stroke) / 2f,
            style = Stroke(
                width = stroke,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
            ),
        )
    }
}

/**
 * Taken/capacity counter: group icon + count, tabular so changing numbers
 * don't shift the line. Without a known count it shows the capacity text.
 * Waiting places only show when there are any. The counter is hidden from
 * accessibility.
 */
@Composable
internal fun ConvocatoriaPlacesCount(tally: ConvocatoriaPlacesTally, texts: ConvocatoriaTexts) {
    val c = OnePadelTheme.colors
    val countStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold).tabular()
    // The empty block removes all child semantics, so neither the numbers nor the icons are read
    // out.
    Row(Modifier.clearAndSetSemantics { }, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Group, null, Modifier.size(16.dp), tint = c.details.icon)
            val taken = tally.taken
            // An unknown taken count shows only the capacity text, with no "n/m" pair.
            if (taken != null) {
                Text("$taken", style = countStyle, color = c.content.primary)
                // Example: taken 3 of 4 reads "3" in semibold, then "/4" in normal weight.
                Text("/${tally.capacity}", style = countStyle.copy(fontWeight = FontWeight.Normal), color = c.content.secondary)
            } else {
                Text(
                    texts.places(tally.capacity),
                    style = countStyle,
                    color = c.content.primary,
                    maxLines = 1,
                )
            }
        }
        // The waiting group is omitted entirely at zero.
        if (tally.waiting > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.HourglassTop, null, Modifier.size(16.dp), tint = c.details.icon)
                Text("${tally.waiting}", style = countStyle, color = c.content.primary)
            }
        }
    }
}

/**
 * Horizontally scrolling row of place slots: each person's avatar with
 * first name, then free and waiting places.
 *
 * People with a profile open it on tap; each avatar announces its first
 * name and acts as a button with the "opens profile" label. Manual entries
 * open an info sheet instead. Free and waiting places have no target.
 */
@Composable
fun ConvocatoriaPlacesRow(
    capacity: Int,
    taken: Int?,
    faces: List<ConvocatoriaFace>,
    viewerHoldsPlace: Boolean,
    texts: ConvocatoriaTexts,
    // Resolved by the caller; joined with the who-is-going list into the
    // row's description.
    accessibilityCaption: String,
    modifier: Modifier = Modifier,
) {
    val c = OnePadelTheme.colors
    val slots = ConvocatoriaPlaces.slots(capacity, taken, faces, viewerHoldsPlace)
    val whoIsGoing = texts.whoIsGoing(
        ConvocatoriaPlaces.confirmedFaces(faces).mapNotNull {
            // The viewer is listed with the "you" string; other faces without a first name drop
            // out of the list.
            if (it.isMe) texts.string(R.string.convocatoria_slot_you) else it.firstName
        },
    )
    // Empty parts are dropped, so a blank caption or an empty list leaves no stray ". " separator.
    val summary = listOf(accessibilityCaption, whoIsGoing)
        .filter { it.isNotEmpty() }
        .joinToString(". ")
    // The circle scales with system text size, capped at 64.dp.
    val slotSize = (44.dp * LocalDensity.current.fontScale).coerceAtMost(64.dp)
    // The label is 10.dp wider than its circle, the same as the gap between slots.
    val labelWidth = slotSize + 10.dp
    // Tap to profile: people with a profile open it; free and waiting
    // places have no target (`null` action).
    val openFace = rememberFaceOpener()
    val openProfileHint = stringResource(R.string.common_avatar_opens_profile)
    // Manual entry: tapping explains the mark in a sheet.
    val manualHint = stringResource(R.string.manual_entry_hint)
    val manualSheet = remember { mutableStateOf<ConvocatoriaFace?>(null) }
    // Composed before the early return, so an open sheet keeps showing even if the slots become
    // empty.
    manualSheet.value?.let { f ->
        OnePadelManualEntryInfoSheet(name = f.firstName, onDismiss = { manualSheet.value = null })
    }
    // With no slots, nothing is drawn and the row's description is not set.
    if (slots.isEmpty()) return
    Row(
        modifier
            .semantics { contentDescription = summary }
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (slot in slots) {
            // Only person slots have a face.
            val slotFace = (slot as? ConvocatoriaPlaceSlot.Person)?.face
            // Null when the face has no person id or no open action is available.
            val openProfile = slotFace?.let { openFace(it) }
            // Each slot is announced once: its name plus its action.
            val slotMod = when {
                // Manual: tap to explain — does NOT open a profile (no account).
                slotFace != null && slotFace.isManualWithoutAccount && !slotFace.isMe -> {
                    val open: () -> Unit = { manualSheet.value = slotFace }
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button, onClick = open)
                        .testTag("convocatoria.face.${slotFace.id}")
                        .clearAndSetSemantics {
                            contentDescription = "${slotFace.firstName ?: ""}. $manualHint"
                            role = Role.Button
                            // Returning true reports the accessibility click as handled.
                            onClick { open(); true }
                        }
                }
                // Account: open profile.
                slotFace != null && openProfile != null ->
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClickLabel = openProfileHint, role = Role.Button, onClick = openProfile)
                        .testTag("convocatoria.face.${slotFace.id}")
                        .clearAndSetSemantics {
                            contentDescription =
                                if (slotFace.isMe) texts.string(R.string.convocatoria_slot_you)
                                else slotFace.firstName.orEmpty()
                            role = Role.Button
                            // The label lets screen readers announce the action as "opens
                            // profile".
                            onClick(label = openProfileHint) { openProfile(); true }
                        }
                else -> Modifier.clearAndSetSemantics { }
            }
            Column(
                modifier = slotMod,
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val kind = when (slot) {
                    is ConvocatoriaPlaceSlot.Person -> PlaceCircleKind.Person(slot.face)
                    is ConvocatoriaPlaceSlot.Taken -> PlaceCircleKind.Taken(slot.isMe)
                    is ConvocatoriaPlaceSlot.Free -> PlaceCircleKind.Free
                    is ConvocatoriaPlaceSlot.Waiting -> PlaceCircleKind.Waiting
                }
                // Circles here never get a separator ring; only the overlapping strip uses one.
                ConvocatoriaPlaceCircle(kind, size = slotSize)
                Text(
                    // Slots without a name get " " (not empty) as label.
                    text = when (slot) {
                        is ConvocatoriaPlaceSlot.Person -> slot.face.firstName ?: " "
                        is ConvocatoriaPlaceSlot.Free -> texts.string(R.string.convocatoria_slot_free)
                        is ConvocatoriaPlaceSlot.Waiting -> texts.string(R.string.convocatoria_slot_waiting)
                        is ConvocatoriaPlaceSlot.Taken -> " "
                    },
                    modifier = Modifier.width(labelWidth),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = c.content.secondary,
                )
            }
        }
    }
}

/**
 * Strip of small overlapping faces, then anonymous taken places, plus a
 * trailing "+N" for participants not shown. Hidden from accessibility.
 */
@Composable
fun ConvocatoriaFacesStrip(strip: ConvocatoriaPlaces.Strip) {
    val c = OnePadelTheme.colors
    // Scales with system text size, capped at 36.dp.
    val smallSize = (24.dp * LocalDensity.current.fontScale).coerceAtMost(36.dp)
    Row(
        Modifier.clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Overlapping circles, separated by a ring in the grouped surface color.
        val separator = c.surfaces.grouped
        // Example: a 24.dp circle overlaps its neighbour by 6.72.dp through the negative spacing
        // below.
        val overlap = smallSize * 0.28f
        Row(horizontalArrangement = Arrangement.spacedBy(-overlap), verticalAlignment = Alignment.Top) {
            strip.faces.forEach { face ->
                ConvocatoriaPlaceCircle(
                    PlaceCircleKind.Person(face),
                    size = smallSize,
                    separatorColor = separator,
                )
            }
            // Anonymous places come after the named faces, so they draw on top of the last face
            // where they overlap.
            repeat(strip.anonymous) {
                ConvocatoriaPlaceCircle(
                    PlaceCircleKind.Taken(isMe = false),
                    size = smallSize,
                    separatorColor = separator,
                )
            }
        }
        // "+N" shows only when some participants are not drawn.
        if (strip.extra > 0) {
            Text(
                "+${strip.extra}",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold).tabular(),
                color = c.content.secondary,
            )
        }
    }
}
