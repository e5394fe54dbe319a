/*
 * Builds the header card of a convocatoria detail screen from precomputed facts, the detail
 * store's state, the current instant and a text helper. ConvocatoriaHeaderCard lays out the
 * overline with an optional places count, then the date tile and title block, and finally an
 * optional capacity row. The layout puts the tile above the title at accessibility text sizes and
 * beside it otherwise. HeaderTitleBlock chooses between the full day, time and organizer lines, a
 * loading row, or a failure message. Two private helpers turn the recurrence into the time line
 * and the overline variant into a text and icon pair.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Drafts
import androidx.compose.material.icons.rounded.SportsScore
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.backend.OccurrenceDetail
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.series.ConvocatoriaCardModel
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaFace
import com.tellarex.core.series.OnePadelRecurrence

import java.time.Instant

/**
 * The header card: status/invitation overline with the places count, the date tile beside the
 * title, alias, day, time + cadence and organizer (or the loading / failed state), and the
 * capacity row.
 */
@Composable
internal fun ConvocatoriaHeaderCard(
    facts: ConvocatoriaDetailFacts,
    state: ConvocatoriaDetailStore.State,
    now: Instant,
    texts: ConvocatoriaTexts,
) {
    val colors = OnePadelTheme.colors
    // The viewed occurrence is passed down so the title block can tell "still loading" apart from
    // "failed to open" when no start instant is known.
    val occurrence = state.viewedOccurrence
    val startsAt = facts.startsAt
    // The overline variant is resolved once into a display string and its icon, destructured from
    // the Pair that overline returns.
    val (overlineText, overlineIcon) = overline(facts.overline, texts)
    // Opener used by the organizer pill when its face can be tapped.
    val openFace = rememberFaceOpener()
    // The accessibility label is resolved here and passed down. The organizer pill's clickable and
    // its replacement semantics then announce the same action label.
    val openProfile = stringResource(R.string.common_avatar_opens_profile)
    OnePadelCard(padding = 20.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Overline with the places count on the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                OnePadelOverline(text = overlineText, modifier = Modifier.weight(1f), icon = overlineIcon)
                // The count is only rendered when the facts carry a places tally, so the overline
                // otherwise fills the whole row through its weight.
                facts.places?.let { ConvocatoriaPlacesCount(tally = it, texts = texts) }
            }
            // Both branches render the same date tile and title block and differ only in
            // arrangement. A change to the tile's arguments must be made in both places.
            if (isAccessibilityTextSize()) {
                // Accessibility text size: the date tile stacks above the title.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    startsAt?.let {
                        // The date block is derived from the start instant in texts.zone and
                        // compared against now, so isToday can differ between two renders of the
                        // same occurrence as time passes.
                        val block = ConvocatoriaCardModel.dateBlock(it, texts.zone, now)
                        ConvocatoriaDateTile(
                            day = block.day,
                            weekday = texts.weekdayShort(block.weekday),
                            month = texts.monthShort(block.month),
                            isToday = block.isToday,
                            todayLabel = texts.string(R.string.convocatoria_today_short),
                            size = DateTileSize.Featured,
                        )
                    }
                    HeaderTitleBlock(facts, startsAt, occurrence, state, texts, openFace, openProfile)
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    startsAt?.let {
                        val block = ConvocatoriaCardModel.dateBlock(it, texts.zone, now)
                        ConvocatoriaDateTile(
                            day = block.day,
                            weekday = texts.weekdayShort(block.weekday),
                            month = texts.monthShort(block.month),
                            isToday = block.isToday,
                            todayLabel = texts.string(R.string.convocatoria_today_short),
                            size = DateTileSize.Featured,
                        )
                    }
                    // The weight makes the title column take all width left after the tile and the
                    // 16dp gap, so long titles wrap instead of pushing the tile off the card.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        HeaderTitleBlock(facts, startsAt, occurrence, state, texts, openFace, openProfile)
                    }
                }
            }
            // No capacity facts means no places row. The viewer only counts as holding a place
            // when myPlace is CONFIRMED, and any other state renders as not holding one.
            facts.capacity?.let { capacity ->
                ConvocatoriaPlacesRow(
                    capacity = capacity.capacity,
                    taken = capacity.taken,
                    faces = state.occurrenceFaces.orEmpty(),
                    viewerHoldsPlace = facts.myPlace == ConvocatoriaDetailFacts.MyPlace.CONFIRMED,
                    texts = texts,
                    accessibilityCaption = texts.capacityCaption(capacity),
                    modifier = Modifier.testTag("convocatoria.capacity"),
                )
            }
        }
    }
}

/**
 * Always shows the series name and, when present, its alias, then picks exactly one of three
 * tails. When a start instant exists, it shows the day line, the time-and-cadence line and
 * possibly the organizer pill. When there is no start, no viewed occurrence and the store is
 * loading, it shows a small spinner with a loading text. When there is no start and no occurrence
 * and nothing is loading, it shows the open-failed text. An occurrence that is present but lacks a
 * start instant gets none of the three.
 */
@Composable
private fun HeaderTitleBlock(
    facts: ConvocatoriaDetailFacts,
    startsAt: Instant?,
    occurrence: OccurrenceDetail?,
    state: ConvocatoriaDetailStore.State,
    texts: ConvocatoriaTexts,
    openFace: (ConvocatoriaFace) -> (() -> Unit)?,
    openProfile: String,
) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = facts.name.name,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            color = colors.headers.title,
            modifier = Modifier.testTag("convocatoria.title"),
        )
        facts.name.alias?.let { alias ->
            Text(
                text = alias,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = colors.content.secondary,
                modifier = Modifier.testTag("convocatoria.alias"),
            )
        }
        // Checking startsAt first means a known start wins even while the store reports loading,
        // so a refresh does not hide the day and time lines.
        if (startsAt != null) {
            Text(
                text = texts.dayLine(startsAt),
                style = MaterialTheme.typography.titleMedium,
                color = colors.content.primary,
            )
            Text(
                text = timeAndCadence(startsAt, facts.recurrence, texts),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.content.secondary,
            )
            // Organizer pill: shown to the organizer or when the occurrence has an organizer;
            // a tap target when that organizer's face can be opened, else the spoken name alone.
            if (facts.isOrganizer || state.occurrenceOrganizer != null) {
                // The pill can appear for the organizer before the occurrence's organizer is
                // known. In that case organizer is null and isMe falls back to true, so the spoken
                // text describes the viewer.
                val organizer = state.occurrenceOrganizer
                val spoken = texts.spokenOrganizer(
                    isMe = organizer?.isMe ?: true,
                    firstName = organizer?.firstName,
                )
                // The pill is tappable only when an organizer exists and the opener returns a
                // callback for that face. Otherwise openOrganizer is null and both the clickable
                // and the semantics action are left out.
                val openOrganizer = organizer?.let { openFace(it) }
                // The semantics lambda is remembered against every value it captures, so it is
                // rebuilt whenever the spoken text, the callback or the label changes.
                val semantics: SemanticsPropertyReceiver.() -> Unit = remember(spoken, openOrganizer, openProfile) {
                    {
                        contentDescription = spoken
                        if (openOrganizer != null) {
                            role = Role.Button
                            // Returning true tells the accessibility framework the click action
                            // was handled.
                            onClick(label = openProfile) { openOrganizer(); true }
                        }
                    }
                }
                // The modifier order is significant. clip comes before clickable so the tap ripple
                // stays inside the circle. clearAndSetSemantics replaces the tag's descendant
                // semantics with the spoken organizer text and, when tappable, a button role and
                // click action.
                ConvocatoriaOrganizerTag(
                    organizer = organizer,
                    configuringCaption = texts.string(R.string.convocatoria_organizes_tag),
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .clip(CircleShape)
                        .then(
                            if (openOrganizer != null) Modifier.clickable(
                                role = Role.Button,
                                onClickLabel = openProfile,
                                onClick = openOrganizer,
                            ) else Modifier,
                        )
                        .testTag("convocatoria.organizer")
                        .clearAndSetSemantics(semantics),
                )
            }
        } else if (occurrence == null && state.isLoading) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 16dp spinner sits inline with the loading text rather than replacing the
                // title block.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.details.icon,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = texts.string(R.string.convocatoria_loading),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.content.secondary,
                )
            }
        } else if (occurrence == null) {
            // Reached only when there is no start instant, no occurrence and the store has stopped
            // loading.
            Text(
                text = texts.string(R.string.convocatoria_open_failed),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.content.secondary,
            )
        }
    }
}

/** "A las 8:45am · Semanal" — the exact time + the cadence word, omitted for one-off dates. */
private fun timeAndCadence(
    startsAt: Instant,
    recurrence: OnePadelRecurrence?,
    texts: ConvocatoriaTexts,
): String {
    // A one-off recurrence is treated like no recurrence, so only the time is shown. For example,
    // a weekly series yields the time, " · " and the cadence word, while ONCE or null yields the
    // time alone with no separator.
    val cadence = recurrence?.takeUnless { it == OnePadelRecurrence.ONCE }
    return buildList {
        add(texts.time(startsAt))
        cadence?.let { add(texts.recurrenceName(it)) }
    }.joinToString(" · ")
}

/** The overline text and its accent icon. */
private fun overline(
    overline: ConvocatoriaDetailFacts.Overline,
    texts: ConvocatoriaTexts,
): Pair<String, ImageVector> = when (overline) {
    is ConvocatoriaDetailFacts.Overline.Status -> texts.occurrenceStatus(overline.status) to when (overline.status) {
        // As a when expression with no else branch, this must cover every status value. A new
        // status therefore fails to compile until it is given an icon here.
        TournamentOccurrenceStatus.SCHEDULED -> Icons.Rounded.CalendarMonth
        TournamentOccurrenceStatus.CANCELLED -> Icons.Rounded.Cancel
        TournamentOccurrenceStatus.COMPLETED -> Icons.Rounded.SportsScore
    }
    // PlaysToday and the plain Invited and Event variants carry no data and use fixed strings.
    // InvitedBy formats its names through invitesYou.
    ConvocatoriaDetailFacts.Overline.PlaysToday ->
        texts.string(R.string.convocatoria_plays_today) to Icons.Rounded.SportsTennis
    is ConvocatoriaDetailFacts.Overline.InvitedBy ->
        texts.invitesYou(overline.names) to Icons.Rounded.Drafts
    // Both invitation variants share the same envelope icon and differ only in whether inviter
    // names are shown.
    ConvocatoriaDetailFacts.Overline.Invited ->
        texts.string(R.string.convocatoria_invited) to Icons.Rounded.Drafts
    ConvocatoriaDetailFacts.Overline.Event ->
        texts.string(R.string.convocatoria_event) to Icons.Rounded.CalendarMonth
}
