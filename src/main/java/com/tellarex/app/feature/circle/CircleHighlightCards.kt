/*
 * Shows a person's circle highlights as swipeable cards. CircleHighlightsSection puts a section
 * header over a peek pager, and the pager hands each CircleHighlight to CircleHighlightCard inside
 * a clickable wrapper that reports the person's raw id. The card builds its overline from the
 * kind's label or a caller override, and builds its footer from a plural summary and an optional
 * last date. It reuses these same strings in one spoken description, which replaces the card's
 * child semantics.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelOverlineTone
import com.tellarex.app.ui.components.OnePadelPeekPager
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.format.rememberLocale
import com.tellarex.app.ui.format.shortDate
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * A titled section showing the circle highlights in a horizontal peek pager.
 * Tapping a card opens that person via [onOpenPerson].
 */
@Composable
fun CircleHighlightsSection(
    items: List<CircleHighlight>,
    faces: OnePadelFaces,
    onOpenPerson: (String) -> Unit,
    title: String = stringResource(R.string.circle_highlights),
    testTag: String = "circle.highlights",
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header takes the section's test tag and gets an empty trailing content lambda, so it
        // shows only the title.
        OnePadelSectionHeader(title, Modifier.testTag(testTag)) {}
        // Keying pages by highlight id lets the pager match pages to items across list updates
        // instead of matching by position.
        OnePadelPeekPager(
            items = items,
            key = { it.id },
        ) { h ->
            Column(
                modifier = Modifier
                    .testTag("circle.highlight.${h.personId.rawValue}")
                    .clickable(role = Role.Button) { onOpenPerson(h.personId.rawValue) },
            ) {
                // The click target and the per-person test tag sit on this wrapper, not on the
                // card, so the card's cleared semantics leave the button role and click action in
                // place.
                CircleHighlightCard(h, faces)
            }
        }
    }
}

/** The icon shown for each [CircleHighlight.Kind]. */
fun CircleHighlight.Kind.icon(): ImageVector = when (this) {
    // The when has no else branch, so a new kind fails to compile until it gets a branch here and
    // in label.
    CircleHighlight.Kind.NEMESIS -> Icons.Rounded.LocalFireDepartment
    CircleHighlight.Kind.FAVOURITE_RIVAL -> Icons.Rounded.Flag
    CircleHighlight.Kind.BEST_PARTNER -> Icons.Rounded.ThumbUp
    CircleHighlight.Kind.WORST_PARTNER -> Icons.Rounded.Tune
}

/** Localized label for a kind, the default overline text. */
@Composable
private fun label(kind: CircleHighlight.Kind): String = stringResource(
    when (kind) {
        CircleHighlight.Kind.NEMESIS -> R.string.circle_highlight_nemesis
        CircleHighlight.Kind.FAVOURITE_RIVAL -> R.string.circle_highlight_favourite_rival
        CircleHighlight.Kind.BEST_PARTNER -> R.string.circle_highlight_best_partner
        CircleHighlight.Kind.WORST_PARTNER -> R.string.circle_highlight_worst_partner
    },
)

/** Footer: "X meetings" for rivals, "X matches together" for partners, plus the last date. */
@Composable
private fun footer(h: CircleHighlight): String {
    // The rival flag picks the plural resource, and count is passed as both the quantity and the
    // format argument. With count 1 the locale's singular form is chosen and filled with 1.
    val summary = if (h.kind.isRival) {
        pluralStringResource(R.plurals.circle_meetings, h.count, h.count)
    } else {
        pluralStringResource(R.plurals.circle_matches_together, h.count, h.count)
    }
    val locale = rememberLocale()
    // With no last match time, last is null and listOfNotNull drops it, so the footer is just the
    // summary with no trailing separator. With a time it becomes summary, then " · ", then the
    // short date.
    val last = h.lastEpochMillis?.let { shortDate(it, locale) }
    return listOfNotNull(summary, last).joinToString(" · ")
}

/**
 * One highlight card — overline, avatar with name and figures, the full
 * [CircleRecordBar], and a footer.
 *
 * Favourable kinds take the Favor overline tone and the others the neutral
 * tone; [neutral] forces the neutral tone and [overlineText] replaces the
 * kind's label.
 */
@Composable
fun CircleHighlightCard(
    item: CircleHighlight,
    faces: OnePadelFaces,
    overlineText: String? = null,
    neutral: Boolean = false,
) {
    val colors = OnePadelTheme.colors
    // A caller-supplied overline replaces the kind's label in both the visible overline and the
    // spoken text.
    val overline = overlineText ?: label(item.kind)
    // The fallback applies only to the shown and spoken name; the avatar below still receives the
    // raw item.name.
    val name = item.name.ifEmpty { stringResource(R.string.circle_player) }
    val footer = footer(item)
    // This string is built from the same overline, name and footer values as the visible text,
    // plus spokenRecord's reading of the record, so the spoken and visible content match.
    val spoken = stringResource(
        R.string.circle_highlight_spoken,
        overline,
        name,
        spokenRecord(item.record),
        footer,
    )
    // clearAndSetSemantics drops the semantics of every child, so accessibility services read only
    // the combined description.
    OnePadelCard(
        Modifier.clearAndSetSemantics { contentDescription = spoken },
        16.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The Favor tone needs both a favourable kind and neutral false; any other combination
            // gets the Neutral tone.
            OnePadelOverline(
                text = overline,
                icon = item.kind.icon(),
                tone = if (item.kind.isFavorable && !neutral) OnePadelOverlineTone.Favor else OnePadelOverlineTone.Neutral,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OnePadelPersonAvatar(faces, item.personId, item.name, CircleAvatarSizes.card)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = name,
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.headers.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    CircleFigures(item.record)
                }
            }
            CircleRecordBar(item.record, Modifier, 10.dp, 4.dp)
            // The footer is held to one full-width line, and a long summary plus date is cut with
            // an ellipsis.
            Text(
                text = footer,
                style = MaterialTheme.typography.bodySmall,
                color = colors.details.metadata,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
