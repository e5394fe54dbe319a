/*
 * Renders the result and series-standing parts of a convocatoria screen in Jetpack Compose, with
 * every visible and spoken string built through ConvocatoriaTexts. The result section draws a
 * header, a podium built from the result's podium places, the viewer's finishing line and a button
 * that hands the tournament id to the caller. The leaderboard section keeps an expanded flag in
 * saveable state and asks the board which rows to show for that flag. Each row speaks as one line
 * and handles taps itself. A shared figure width lines the header icons up with the numeric
 * columns beneath them.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Leaderboard
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.R
import com.tellarex.app.ui.components.LocalOnePadelOpenPerson
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelPodium
import com.tellarex.app.ui.components.OnePadelPodiumPlace
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.rememberOnePadelFace
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.series.ConvocatoriaResult
import com.tellarex.core.series.OnePadelSeriesLeaderboard

/**
 * Result podium and series leaderboard sections of a convocatoria,
 * kept separate so each can be placed independently.
 */

private val FIGURE_WIDTH = 38.dp

@Composable
fun ConvocatoriaResultSection(
    result: ConvocatoriaResult,
    texts: ConvocatoriaTexts,
    onOpenTournament: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnePadelSectionHeader(
            title = texts.string(R.string.convocatoria_result_title),
            subtitle = result.name,
        )
        // rememberOnePadelFace is called once per podium place inside map, so the detail line
        // reads points for and against, for example "21 – 15".
        val podiumPlaces = result.podium.map { place ->
            OnePadelPodiumPlace(
                rank = place.rank,
                face = rememberOnePadelFace(place.name, place.personId),
                detail = "${place.pointsFor} – ${place.pointsAgainst}",
            )
        }
        // An empty podium list draws nothing, so a result without placings skips straight to the
        // rank line.
        if (podiumPlaces.isNotEmpty()) {
            OnePadelPodium(
                podiumPlaces,
                texts.string(R.string.convocatoria_viewer_caption),
                Modifier.testTag("convocatoria.podium"),
            )
        }
        // Shown only when the viewer has a rank; for rank 3 of 16 players the string gets the
        // localized ordinal of 3 and the count 16.
        result.viewerRank?.let { rank ->
            Text(
                texts.string(
                    R.string.convocatoria_result_finished,
                    texts.ordinal(rank),
                    result.playerCount,
                ),
                color = OnePadelTheme.colors.content.primary,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            )
        }
        // No tournament id means no button, so the callback is only ever invoked with a real id.
        result.tournamentId?.let { tournamentId ->
            OnePadelSecondaryButton(
                text = texts.string(R.string.convocatoria_view_term, texts.string(R.string.common_term_one)),
                onClick = { onOpenTournament(tournamentId) },
                modifier = Modifier.testTag("convocatoria.openResult"),
            )
        }
    }
}

/**
 * Placeholder shown before a result exists, using the same trophy icon as the titles column.
 */
@Composable
fun ConvocatoriaResultPending(texts: ConvocatoriaTexts) {
    OnePadelEmptyState(
        title = texts.string(R.string.convocatoria_result_pending),
        message = texts.string(R.string.convocatoria_result_pending_detail),
        icon = Icons.Rounded.EmojiEvents,
    )
}

@Composable
fun ConvocatoriaSeriesLeaderboardSection(
    board: OnePadelSeriesLeaderboard,
    texts: ConvocatoriaTexts,
) {
    // Starts collapsed and survives configuration changes and process recreation through
    // rememberSaveable.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val colors = OnePadelTheme.colors
    val termOthersLower = texts.string(R.string.common_term_many)
    // Singular wording only for exactly one; zero and every larger count take the plural term.
    val retaWord = if (board.retaCount == 1) {
        texts.string(R.string.common_term_one)
    } else {
        texts.string(R.string.common_term_many)
    }
    // With a first-played date the subtitle is the formatted "since" string; without one it falls
    // back to the bare count and term, for example "4" followed by the plural term.
    val summarySubtitle = board.firstPlayedAt?.let { firstPlayedAt ->
        texts.string(
            R.string.convocatoria_leaderboard_since,
            board.retaCount,
            retaWord,
            texts.shortDayMonth(firstPlayedAt),
        )
    } ?: "${board.retaCount} $retaWord"

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.testTag("convocatoria.seriesLeaderboard"),
    ) {
        OnePadelDivider(Modifier.padding(top = 6.dp))
        OnePadelSectionHeader(
            title = texts.string(R.string.convocatoria_leaderboard_title),
            subtitle = summarySubtitle,
        )
        OnePadelCard(padding = 16.dp) {
            // Animates the card's height when the expanded flag changes the number of visible
            // rows.
            Column(modifier = Modifier.animateContentSize()) {
                // Semantics are cleared so screen readers skip the column labels, since each row
                // already speaks its own figures.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
                        .clearAndSetSemantics {},
                ) {
                    // The weighted spacer pushes the three header columns to the trailing edge,
                    // where they sit above the three Figure columns of the same width.
                    Spacer(Modifier.weight(1f))
                    HeaderColumn(Icons.Rounded.EmojiEvents, texts.string(R.string.convocatoria_leaderboard_titles))
                    HeaderColumn(Icons.Rounded.Leaderboard, texts.string(R.string.convocatoria_leaderboard_podiums))
                    HeaderColumn(
                        Icons.Rounded.SportsTennis,
                        termOthersLower.replaceFirstChar { it.titlecase(texts.locale) },
                    )
                }
                // Places come from the position in the visible list, so the first row is always 1,
                // and dividers appear only between rows.
                board.visibleRows(expanded).forEachIndexed { index, row ->
                    if (index > 0) OnePadelDivider()
                    LeaderboardRow(place = index + 1, row = row, texts = texts)
                }
                // The toggle is drawn only when the board reports more rows than the collapsed
                // view holds.
                if (board.isExpandable) {
                    OnePadelDivider()
                    // The 44dp minimum height keeps the toggle a comfortable touch target even
                    // though its content is a single line.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 44.dp)
                            .clickable(onClickLabel = null) { expanded = !expanded }
                            .testTag("convocatoria.seriesLeaderboard.expand")
                            .padding(top = 4.dp),
                    ) {
                        Text(
                            text = if (expanded) {
                                texts.string(R.string.convocatoria_leaderboard_less)
                            } else {
                                // The collapsed label carries the total row count, not just the
                                // visible one.
                                texts.string(R.string.convocatoria_leaderboard_all, board.rows.size)
                            },
                            color = colors.headers.title,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Icon(
                            if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                            contentDescription = null,
                            tint = colors.details.icon,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A fixed FIGURE_WIDTH column, so each label centers over the numbers below and ellipsizes rather
 * than widening the row.
 */
@Composable
private fun HeaderColumn(icon: ImageVector, label: String) {
    val colors = OnePadelTheme.colors
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier.width(FIGURE_WIDTH),
    ) {
        Icon(icon, contentDescription = null, tint = colors.details.metadata, modifier = Modifier.height(12.dp))
        Text(
            text = label,
            color = colors.details.metadata,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one standing line: ordinal, avatar, name and three counts, with the whole row exposed to
 * accessibility as a single node.
 */
@Composable
private fun LeaderboardRow(
    place: Int,
    row: OnePadelSeriesLeaderboard.Row,
    texts: ConvocatoriaTexts,
) {
    val colors = OnePadelTheme.colors
    val face = rememberOnePadelFace(row.name, row.personId)
    // A real person here is tappable; never the viewer's own card,
    // and never a hidden one (nothing real to open).
    val openPerson = LocalOnePadelOpenPerson.current
    val tapEnabled = !face.isViewer && !face.isHidden && openPerson != null
    // The viewer's own row is spoken with the "you" string; the visible name text below still
    // shows row.name.
    val displayName = if (face.isViewer) {
        texts.string(R.string.convocatoria_slot_you)
    } else {
        row.name
    }
    // The whole row is read out as one spoken line.
    val titlesSpoken = texts.quantity(R.plurals.person_spoken_titles, row.titles, row.titles)
    val podiumsSpoken = texts.quantity(R.plurals.person_spoken_podiums, row.podiums, row.podiums)
    // Same singular-for-exactly-one rule as the section subtitle, applied per row.
    val retaUnit = texts.string(if (row.retas == 1) R.string.common_term_one else R.string.common_term_many)
    val spoken = texts.string(
        R.string.convocatoria_leaderboard_row_spoken,
        texts.ordinal(place),
        displayName,
        titlesSpoken,
        podiumsSpoken,
        row.retas,
        retaUnit,
    )
    // Tapping passes the raw person id to the provided opener; without tapEnabled no clickable is
    // attached at all.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (tapEnabled) Modifier.clickable { openPerson?.invoke(row.personId.rawValue) } else Modifier)
            .clearAndSetSemantics {
                contentDescription = spoken
                if (tapEnabled) role = Role.Button
            }
            .padding(vertical = 8.dp),
    ) {
        // First place is drawn in gold, and the fixed 34dp width keeps names aligned whatever the
        // ordinal's length.
        Text(
            text = texts.ordinal(place),
            color = if (place == 1) colors.podium.gold else colors.content.secondary,
            style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold).tabular(),
            modifier = Modifier.width(34.dp),
            maxLines = 1,
        )
        // Decorative (the whole row's spoken line replaces it); keeps
        // the open target to exactly ONE -- the row above.
        CompositionLocalProvider(LocalOnePadelOpenPerson provides null) {
            OnePadelAvatar(face, size = 28.dp)
        }
        Text(
            text = row.name,
            color = colors.headers.title,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Gold only for first place with at least one title; a leader with zero titles falls
        // through to Figure's muted zero color.
        Figure(row.titles, emphasized = place == 1 && row.titles > 0)
        Figure(row.podiums)
        Figure(row.retas)
    }
}

/**
 * Color precedence is emphasis first, then muted for zero, then the title color; tabular digits
 * keep columns from shifting between rows.
 */
@Composable
private fun Figure(value: Int, emphasized: Boolean = false) {
    val colors = OnePadelTheme.colors
    Text(
        text = value.toString(),
        color = when {
            emphasized -> colors.podium.gold
            value == 0 -> colors.details.metadata
            else -> colors.headers.title
        },
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold).tabular(),
        textAlign = TextAlign.Center,
        modifier = Modifier.width(FIGURE_WIDTH),
    )
}
