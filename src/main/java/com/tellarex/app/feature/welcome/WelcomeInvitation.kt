/*
 * Renders the welcome screen for an invitation link: a fixed brand bar at the top, a scrollable
 * card describing the invitation in the middle, and entry buttons pinned at the bottom. The card
 * stacks an overline, a headline with the event title highlighted, and the organizer's face
 * overlapping its top edge. Upcoming invitations also show a details panel (date tile, time,
 * venue, format) and an attendance row (going count and a spots pill). `invitation.isPast` selects
 * the past or upcoming strings and hides those two sections. The invitation's action only changes
 * the create button's label.
 */
package com.tellarex.app.feature.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaDateTile
import com.tellarex.app.feature.convocatoria.ConvocatoriaTexts
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelMark
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.rememberPhoto
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.series.ConvocatoriaDates
import com.tellarex.core.welcome.OnePadelWelcomeAction
import com.tellarex.core.welcome.OnePadelWelcomeLink
import com.tellarex.core.welcome.OnePadelWelcomeSpots
import com.tellarex.engine.TournamentFormatID

/**
 * Welcome screen for an invitation link: who is inviting, to what and how
 * full it is, followed by the entry buttons.
 */
@Composable
fun WelcomeInvitation(
    invitation: OnePadelWelcomeLink.Invitation,
    onCreate: () -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    // Resolved once here and handed to Card, which formats it into the overline string.
    val term = stringResource(R.string.common_term_one)
    // The `when` is exhaustive over the three actions, so a new enum value will not compile until
    // it gets a label. Every action still reaches the same `onCreate` callback.
    val actionLabel = when (invitation.action) {
        OnePadelWelcomeAction.JOIN -> stringResource(R.string.welcome_invite_join)
        OnePadelWelcomeAction.REQUEST_SPOT -> stringResource(R.string.welcome_invite_request_spot)
        OnePadelWelcomeAction.CREATE_ACCOUNT -> stringResource(R.string.welcome_create)
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("welcome.invite"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BrandBar()
        // `weight(1f)` gives this column whatever height the brand bar and buttons leave.
        // Scrolling happens only inside it, so a tall card scrolls while the bar and buttons stay
        // in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A max width followed by fillMaxWidth caps the card on wide screens. The parent's
            // horizontal centring keeps the capped column in the middle.
            Column(
                modifier = Modifier
                    .widthIn(max = OnePadelLayout.maxContentWidth)
                    .fillMaxWidth()
                    .padding(horizontal = OnePadelLayout.pageMargin)
                    .padding(top = 44.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Card receives the resolved term instead of reading the resource again.
                Card(invitation = invitation, term = term)
                Text(
                    text = stringResource(R.string.welcome_invite_strip),
                    color = colors.content.secondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Receives the action-dependent label as `createTitle` and no footnote. The test tags
        // identify this screen's two buttons.
        EntryButtons(
            onCreate = onCreate,
            onSignIn = onSignIn,
            createTitle = actionLabel,
            footnote = null,
            createTestTag = "welcome.invite.create",
            signInTestTag = "welcome.invite.signIn",
        )
    }
}

/** The plain product bar: the mark and the product name, read as a heading. */
@Composable
private fun BrandBar() {
    val colors = OnePadelTheme.colors
    // `statusBarsPadding` comes before `height`, so the bar is the status bar inset plus 52dp and
    // its content sits below the inset. Merging descendants makes the mark and the name read as
    // one heading.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(52.dp)
            .semantics(mergeDescendants = true) { heading() },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnePadelMark(Modifier.size(24.dp), colors.headers.brand)
        // The product name is a fixed literal rather than a string resource, so it reads the same
        // in every locale.
        Text(
            text = "OnePadel",
            color = colors.headers.title,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

// MARK: - Card

@Composable
private fun Card(invitation: OnePadelWelcomeLink.Invitation, term: String) {
    val colors = OnePadelTheme.colors
    val preview = invitation.preview
    // The organizer's face floats on the card's top edge, breaking out of it.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 36.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaces.grouped, RoundedCornerShape(24.dp))
                .padding(start = 20.dp, top = 52.dp, end = 20.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both the past and upcoming overline strings take the term as their format
                // argument.
                OnePadelOverline(
                    text = stringResource(
                        if (invitation.isPast) R.string.welcome_invite_past_overline
                        else R.string.welcome_invite_overline,
                        term,
                    ),
                )
                Headline(name = preview.organizerFirstName, title = preview.title)
            }
            // Past invitations skip the details and attendance sections and show only the headline
            // and the past pitch.
            if (!invitation.isPast) {
                Details(invitation)
                Attendance(invitation)
            }
            Text(
                text = stringResource(
                    if (invitation.isPast) R.string.welcome_invite_past_pitch
                    else R.string.welcome_invite_pitch,
                ),
                color = colors.content.secondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Declared after the card column, so the Box draws it on top. `offset(y = -36dp)` lifts it
        // by exactly the Box's top padding.
        OrganizerFace(
            name = preview.organizerFirstName,
            photoUrl = preview.organizerPhotoUrl,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-36).dp),
        )
    }
}

// MARK: - Headline

/** The invitation headline with the event title in brand colour. Without an
 *  organizer name the anonymous variant is used.
 */
@Composable
private fun Headline(name: String, title: String) {
    val colors = OnePadelTheme.colors
    // An empty organizer name switches to the anonymous template, which takes only the title.
    val base = if (name.isEmpty()) {
        stringResource(R.string.welcome_invite_headline_anonymous, title)
    } else {
        stringResource(R.string.welcome_invite_headline, name, title)
    }
    // Finds the last occurrence of the title, so text earlier in the template that happens to
    // match is not coloured. For example, in "Ana invites you to Padel" with title "Padel", idx is
    // 19: the text before index 19 stays plain, "Padel" is styled, and the plain tail from index
    // 24 is empty.
    val idx = base.lastIndexOf(title)
    // Falls back to plain text when a translation does not contain the title verbatim. It also
    // does so for an empty title, where `lastIndexOf` would otherwise produce an empty styled
    // span.
    val annotated = if (idx < 0 || title.isEmpty()) {
        AnnotatedString(base)
    } else {
        buildAnnotatedString {
            append(base.substring(0, idx))
            withStyle(SpanStyle(color = colors.headers.brand)) { append(title) }
            append(base.substring(idx + title.length))
        }
    }
    Text(
        text = annotated,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        color = colors.headers.title,
        modifier = Modifier
            .semantics { heading() }
            .testTag("welcome.invite.headline"),
    )
}

/** The organizer as an 80dp face hovering over the card. Hidden from
 *  accessibility: the headline already names them.
 */
@Composable
private fun OrganizerFace(name: String, photoUrl: String?, modifier: Modifier = Modifier) {
    val colors = OnePadelTheme.colors
    val photo = rememberPhoto(photoUrl)
    // The 80dp circle in the page background colour around a 72dp avatar leaves a 4dp ring that
    // separates the face from the card.
    Box(
        modifier = modifier
            .size(80.dp)
            .background(colors.surfaces.background, CircleShape)
            .semantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center,
    ) {
        OnePadelAvatar(
            face = OnePadelFace(
                name = name.ifEmpty { "?" },
                photo = photo,
            ),
            size = 72.dp,
        )
    }
}

// MARK: - Details

@Composable
private fun Details(invitation: OnePadelWelcomeLink.Invitation) {
    val colors = OnePadelTheme.colors
    val preview = invitation.preview
    val context = LocalContext.current
    // Texts are formatted in the venue's time zone and rebuilt when it changes.
    val texts = remember(context, preview.zone) { ConvocatoriaTexts(context, preview.zone) }
    // Converts the start instant into the venue's zone, so the day and month match the venue's
    // calendar rather than the device's.
    val localTime = preview.startsAt.atZone(preview.zone)
    // The format key is matched against each format's `rawValue`. An unknown key yields null, and
    // the format row is then omitted.
    val formatName = TournamentFormatID.entries
        .find { it.rawValue == preview.formatKey }
        ?.localizedName()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaces.raised, RoundedCornerShape(16.dp))
            .padding(14.dp)
            // Merges the row's contents into a single accessibility node.
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `isToday` is always false on this screen.
        ConvocatoriaDateTile(
            day = localTime.dayOfMonth,
            weekday = texts.weekdayShort(ConvocatoriaDates.weekday(preview.startsAt, preview.zone)),
            month = texts.monthShort(localTime.monthValue),
            isToday = false,
            "",
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The time is formatted through `texts`, which was built for the venue zone.
            DetailRow(icon = Icons.Rounded.Schedule, text = texts.time(preview.startsAt))
            // A null or blank venue name drops the place row entirely.
            preview.venueName?.takeIf { it.isNotBlank() }?.let { name ->
                DetailRow(icon = Icons.Rounded.Place, text = name)
            }
            formatName?.let { name ->
                val label = if (preview.capacity > 0) {
                    stringResource(R.string.welcome_invite_players, name, preview.capacity)
                } else name
                DetailRow(icon = Icons.Rounded.GridView, text = label)
            }
        }
        // Takes up the remaining width so the tile and text stay packed at the start of the panel.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun DetailRow(icon: ImageVector, text: String) {
    val colors = OnePadelTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside it carries the meaning and the parent
        // row merges everything into one node.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = colors.details.icon,
            modifier = Modifier.size(18.dp),
        )
        // Long venue or format names wrap to at most two lines.
        Text(
            text = text,
            color = colors.headers.title,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
        )
    }
}

// MARK: - Attendance

@Composable
private fun Attendance(invitation: OnePadelWelcomeLink.Invitation) {
    val colors = OnePadelTheme.colors
    val spots = invitation.spots
    // Only `Many` carries a count. `One` and `Full` use fixed strings.
    val spotsLabel = when (spots) {
        is OnePadelWelcomeSpots.Many -> stringResource(R.string.welcome_invite_spots_many, spots.count)
        OnePadelWelcomeSpots.One -> stringResource(R.string.welcome_invite_spots_one)
        OnePadelWelcomeSpots.Full -> stringResource(R.string.welcome_invite_spots_full)
    }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(R.string.welcome_invite_going, invitation.preview.goingCount),
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Pushes the spots pill to the row's end, opposite the going count.
        Spacer(Modifier.weight(1f))
        // The pill's colour is driven by `invitation.isFull`, separately from the `spots` value
        // that chooses its text.
        Text(
            text = spotsLabel,
            color = if (invitation.isFull) colors.content.secondary else colors.headers.brand,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .background(colors.surfaces.raised, CircleShape)
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .testTag("welcome.invite.spots"),
        )
    }
}
