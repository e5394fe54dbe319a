/*
 * Renders the circle leaderboard: sort chips, a ranked list of people and a spoken label for each
 * row. Each `OnePadelCircleSort` value has a title, an icon, an empty-list message and its own
 * value cell, and each mapping is a `when` over the sort. `CircleTableList` either takes its rows
 * from the board or is given them directly, then lays out one `CircleTableRow` per entry. Each row
 * builds its visible cells from the entry and the sort, and `spokenLabel` builds one combined
 * description from the same data. A row's place is always its position in the given list plus one,
 * so the list's order decides the numbering.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.components.finishOrdinal
import com.tellarex.app.ui.format.decimal
import com.tellarex.app.ui.format.percent
import com.tellarex.app.ui.format.rememberIsSpanish
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.results.OnePadelCircleBoard
import com.tellarex.core.results.OnePadelCircleEntry
import com.tellarex.core.results.OnePadelCircleSort

/**
 * Resolves the chip or header title for a sort. `MOST_FREQUENT` reuses the friends filter's string
 * rather than a circle-specific one. The `when` has no else branch, so adding a sort value forces
 * a new entry here.
 */
@Composable
fun OnePadelCircleSort.title(): String = stringResource(
    when (this) {
        OnePadelCircleSort.TITLES -> R.string.circle_sort_titles
        OnePadelCircleSort.BEST_PARTNER -> R.string.circle_sort_best_partner
        OnePadelCircleSort.TOUGHEST_RIVAL -> R.string.circle_sort_toughest_rival
        OnePadelCircleSort.WIN_RATE -> R.string.circle_sort_win_rate
        OnePadelCircleSort.AVERAGE_PLACE -> R.string.circle_sort_average_place
        OnePadelCircleSort.MOST_FREQUENT -> R.string.friends_filter_most_frequent
    },
)

/**
 * Icon paired with each sort's title. `MOST_FREQUENT` uses `Repeat` here, while its table cell
 * draws `CircleRetaGlyph` instead.
 */
val OnePadelCircleSort.icon: ImageVector
    get() = when (this) {
        OnePadelCircleSort.TITLES -> Icons.Rounded.EmojiEvents
        OnePadelCircleSort.BEST_PARTNER -> Icons.Rounded.ThumbUp
        OnePadelCircleSort.TOUGHEST_RIVAL -> Icons.Rounded.LocalFireDepartment
        OnePadelCircleSort.WIN_RATE -> Icons.Rounded.Percent
        OnePadelCircleSort.AVERAGE_PLACE -> Icons.Rounded.FormatListNumbered
        OnePadelCircleSort.MOST_FREQUENT -> Icons.Rounded.Repeat
    }


/**
 * Pill-shaped toggle for choosing a sort. The selected state swaps the background colour and the
 * shared tint of icon and label together. `selectable` with `Role.Tab` tells accessibility
 * services which chip is active.
 */
@Composable
internal fun CircleChip(text: String, icon: ImageVector, selected: Boolean, testTag: String, onSelect: () -> Unit) {
    val colors = OnePadelTheme.colors
    // The same tint is used for the icon and the text, so both always switch colour together.
    val tint = if (selected) colors.actions.label else colors.content.secondary
    Row(
        modifier = Modifier
            .testTag(testTag)
            .background(
                if (selected) colors.headers.title else colors.surfaces.grouped,
                CircleShape,
            )
            .selectable(selected = selected, role = Role.Tab, onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label text beside it already names the chip.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        Text(text = text, style = MaterialTheme.typography.labelLarge, color = tint, maxLines = 1)
    }
}

// ─── The ranked list ────────────────────────────────────────────────────────────

@Composable
fun CircleTableList(
    board: OnePadelCircleBoard,
    sort: OnePadelCircleSort,
    faces: OnePadelFaces,
    modifier: Modifier = Modifier,
    limit: Int? = null,
    onOpenPerson: (String) -> Unit,
) {
    // Rows come from the board already ordered for the chosen sort. `limit` only truncates that
    // order, so a limit of 3 over 10 rows shows places 1 to 3. A limit of 0 yields an empty list
    // and therefore the empty message. `take` throws on a negative limit.
    val all = board.rows(sort)
    val shown = if (limit != null) all.take(limit) else all
    CircleTableList(shown, sort, faces, modifier, onOpenPerson)
}

/**
 * Lays out a list that is already ordered and trimmed.
 */
@Composable
fun CircleTableList(
    shown: List<OnePadelCircleEntry>,
    sort: OnePadelCircleSort,
    faces: OnePadelFaces,
    modifier: Modifier = Modifier,
    onOpenPerson: (String) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty list shows a single message instead of rows. The partner and rival tables get
        // their own wording, and every other sort shares one message.
        if (shown.isEmpty()) {
            val empty = when (sort) {
                OnePadelCircleSort.BEST_PARTNER -> R.string.circle_table_empty_partner
                OnePadelCircleSort.TOUGHEST_RIVAL -> R.string.circle_table_empty_rival
                else -> R.string.circle_table_empty_other
            }
            Text(
                text = stringResource(empty),
                modifier = Modifier.padding(vertical = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = OnePadelTheme.colors.details.metadata,
            )
        }
        // Place is `index + 1`, so the list passed in must already be ranked.
        shown.forEachIndexed { index, entry ->
            CircleTableRow(
                place = index + 1,
                entry = entry,
                sort = sort,
                faces = faces,
                onOpen = { onOpenPerson(entry.personID.rawValue) },
            )
            // Dividers go only between rows. With 4 rows, indices 0 to 2 each get one, giving 3
            // dividers and none after the last row.
            if (index < shown.lastIndex) OnePadelDivider()
        }
    }
}

/**
 * One ranked row: ordinal, avatar, name with an optional record bar, the sort's value and a
 * chevron. The viewer's own row is not clickable. Its chevron is made invisible instead of being
 * removed, so the value column stays aligned with the rows above and below.
 */
@Composable
private fun CircleTableRow(place: Int, entry: OnePadelCircleEntry, sort: OnePadelCircleSort, faces: OnePadelFaces, onOpen: () -> Unit) {
    val colors = OnePadelTheme.colors
    // An empty name falls back to a generic player label. This fallback is used for both the
    // visible text and the spoken label.
    val name = entry.name.ifEmpty { stringResource(R.string.circle_player) }
    // Computed before the `Row` so that `clearAndSetSemantics` can replace all of the children's
    // semantics with this one sentence.
    val rowLabel = spokenLabel(place, entry, sort, name)
    Row(
        modifier = Modifier
            .testTag("circle.row.${entry.personID.rawValue}")
            .fillMaxWidth()
            .then(
                if (entry.isViewer) Modifier
                else Modifier.clickable(role = Role.Button, onClick = onOpen),
            )
            .padding(vertical = 9.dp)
            .clearAndSetSemantics { contentDescription = rowLabel },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ordinal: leading column, grey, tabular, gold for the leader.
        Text(
            text = finishOrdinal(place, rememberIsSpanish()),
            modifier = Modifier.width(34.dp),
            style = tabular(TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold)),
            color = if (place == 1) colors.podium.gold else colors.content.secondary,
            maxLines = 1,
        )
        // The avatar receives `entry.name` as it is, not the fallback name used for the text.
        OnePadelPersonAvatar(
            faces = faces,
            personId = entry.personID,
            name = entry.name,
            size = CircleAvatarSizes.table,
        )
        // Weight 1 makes the name column absorb the leftover width. This keeps the fixed-width
        // ordinal, value and chevron slots aligned across rows.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = name,
                style = MaterialTheme.typography.titleSmall,
                color = colors.headers.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Partner and rival tables show the shared record as a bar under the name.
            when (sort) {
                // The partner table shows the record with the viewer, and the rival table shows
                // the record against the viewer.
                OnePadelCircleSort.BEST_PARTNER -> CircleNumberedBar(entry.withViewer)
                OnePadelCircleSort.TOUGHEST_RIVAL -> CircleNumberedBar(entry.againstViewer)
                else -> {}
            }
        }
        // The value sits in a fixed-width slot so that values right-align in one column regardless
        // of how long the name is.
        ValueColumn { TableValue(place, entry, sort) }
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp).alpha(if (entry.isViewer) 0f else 1f),
            tint = colors.details.icon,
        )
    }
}

// Fixed-width, end-aligned slot for each row's value.
@Composable
private fun ValueColumn(content: @Composable () -> Unit) {
    // At 54dp wide, this slot must fit the widest value cell, such as an icon plus a number or a
    // percentage.
    Row(
        modifier = Modifier.width(54.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * Draws the right-hand value for the current sort. Some sorts highlight the leader, at place 1, in
 * gold.
 */
@Composable
private fun TableValue(place: Int, entry: OnePadelCircleEntry, sort: OnePadelCircleSort) {
    val colors = OnePadelTheme.colors
    val value = tabular(TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold))
    when (sort) {
        // The trophy icon turns gold once a person has at least one title.
        OnePadelCircleSort.TITLES -> Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Rounded.EmojiEvents,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (entry.titles > 0) colors.podium.gold else colors.details.icon,
            )
            Text(
                text = entry.titles.toString(),
                style = value,
                color = when {
                    // Zero titles is checked first, so a leader with 0 titles is still greyed out
                    // rather than gold.
                    entry.titles == 0 -> colors.details.metadata
                    place == 1 -> colors.podium.gold
                    else -> colors.headers.title
                },
            )
        }
        // The partner and rival tables show the balance of the shared record as a pill.
        OnePadelCircleSort.BEST_PARTNER -> CircleBalancePill(entry.withViewer.balance)
        OnePadelCircleSort.TOUGHEST_RIVAL -> CircleBalancePill(entry.againstViewer.balance)
        OnePadelCircleSort.WIN_RATE -> Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A null rate shows a dash. The favour colour applies only strictly above one half, so
            // 0.6 is highlighted while exactly 0.5 is not.
            val rate = entry.winRate
            Text(text = rate?.let(::percent) ?: "–", style = value, color = if ((rate ?: 0.0) > 0.5) colors.results.favor else colors.headers.title)
            // The number of matches played appears under the rate, giving context for how much the
            // rate is based on.
            CircleFigureLabel(entry.matches.played.toString()) {
                Icon(imageVector = CircleIcons.matches, contentDescription = null, modifier = Modifier.size(11.dp), tint = colors.details.metadata)
            }
        }
        // A missing average place shows a dash. The leader's value is gold.
        OnePadelCircleSort.AVERAGE_PLACE -> Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = Icons.Rounded.FormatListNumbered, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.details.icon)
            Text(
                text = entry.averagePlace?.let { decimal(it) } ?: "–",
                style = value,
                color = if (place == 1) colors.podium.gold else colors.headers.title,
            )
        }
        // Shows the count of `retas` beside its glyph, with no colour highlighting.
        OnePadelCircleSort.MOST_FREQUENT -> Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleRetaGlyph()
            Text(text = entry.retas.toString(), style = value, color = colors.headers.title)
        }
    }
}

// ─── Accessibility ──────────────────────────────────────────────────────────────
// One spoken description per row: place, name, then the value for the current table.
@Composable
private fun spokenLabel(place: Int, entry: OnePadelCircleEntry, sort: OnePadelCircleSort, displayName: String): String {
    // The parts are collected in order: place, then name, then the sort's value. They are joined
    // with ", " into one sentence.
    val parts = mutableListOf<String>()
    parts += stringResource(R.string.circle_place_spoken, place)
    // For the viewer's own row, the "you" string replaces the name.
    parts += if (entry.isViewer) stringResource(R.string.circle_you) else displayName
    when (sort) {
        // The plural form is chosen by the number of titles, which is also passed as the format
        // argument.
        OnePadelCircleSort.TITLES -> parts += pluralStringResource(R.plurals.circle_spoken_titles, entry.titles, entry.titles)
        OnePadelCircleSort.BEST_PARTNER -> parts += stringResource(R.string.circle_spoken_together, spokenRecord(entry.withViewer))
        OnePadelCircleSort.TOUGHEST_RIVAL -> parts += stringResource(R.string.circle_spoken_against, spokenRecord(entry.againstViewer))
        // When the rate is null, no value part is added, so the label ends after the name. The
        // plural form is chosen by matches played, and the arguments are the formatted rate and
        // that count.
        OnePadelCircleSort.WIN_RATE -> entry.winRate?.let { rate ->
            parts += pluralStringResource(R.plurals.circle_spoken_win_rate, entry.matches.played, percent(rate), entry.matches.played)
        }
        // A null average likewise adds nothing, leaving only place and name.
        OnePadelCircleSort.AVERAGE_PLACE -> entry.averagePlace?.let { avg ->
            parts += stringResource(R.string.circle_spoken_average_place, decimal(avg))
        }
        // Built from the count and `termFor(entry.retas)`, joined by a space, rather than from a
        // string resource.
        OnePadelCircleSort.MOST_FREQUENT -> parts += "${entry.retas} ${termFor(entry.retas)}"
    }
    return parts.joinToString(", ")
}
