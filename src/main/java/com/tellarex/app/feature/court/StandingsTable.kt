package com.tellarex.app.feature.court

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPlayerLabel
import com.tellarex.app.ui.format.rememberLocale
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.engine.Standing

import java.text.NumberFormat

/** The column slots of the shared standings table. */
private val RANK_WIDTH = 26.dp
private val NUMBER_WIDTH = 42.dp
private val BALANCE_WIDTH = 58.dp
private val COLUMN_SPACING = 8.dp

/** A `+`/`−` signed point difference (U+2212 MINUS SIGN). */
internal fun signedDifference(value: Int): String = when {
    value > 0 -> "+$value"
    // Formats the magnitude after the sign, so -3 becomes "−3", 5 becomes "+5" and 0 stays
    // unsigned.
    value < 0 -> "−${-value}"
    else -> "0"
}

/**
 * Whether the table reports average-per-match: only when players have played differing numbers of matches.
 */
internal fun showsAverage(standings: List<Standing>): Boolean = standings.map { it.matchesPlayed }.toSet().size > 1

/**
 * Ratio of points won to matches played, rounded to one decimal place in the given locale.
 * A player with no completed match has no ratio, so an em dash stands in.
 */
internal fun averagePerMatch(standing: Standing, locale: java.util.Locale): String {
    // This guard keeps 0 matches from reaching the division, where it would format Infinity or
    // NaN.
    if (standing.matchesPlayed <= 0) return "—"
    val formatter = NumberFormat.getNumberInstance(locale).apply {
        minimumFractionDigits = 1
        maximumFractionDigits = 1
    }
    // Example: 17 points over 3 matches is 5.666…, shown as "5.7" in English and "5,7" in German.
    // NumberFormat rounds half-even by default, so 2.25 gives "2.2".
    return formatter.format(standing.totalPoints.toDouble() / standing.matchesPlayed)
}

/**
 * The standings table: a rank column, the player, then either point totals with their difference (and an average per
 * match when match counts differ, see [showsAverage]) and/or a wins-ties-losses record. Each row is one accessibility
 * node whose spoken text carries rank, player, the measure and a trailing champion note.
 */
@Composable
fun StandingsTable(
    standings: List<Standing>,
    championIds: Set<String>,
    modifier: Modifier = Modifier,
    showsPoints: Boolean = true,
    showsRecord: Boolean = true,
    face: (Player) -> OnePadelFace = { com.tellarex.app.feature.court.face(it) },
    /** The signed-in player, whose row is excluded from compare taps. */
    viewer: PersonID? = null,
    /** Called with a row's account when that row is tapped; null leaves rows non-interactive. */
    onCompare: ((PersonID) -> Unit)? = null
) {
    // The average column is shown only beside points and only when match counts differ.
    val showAverage = showsPoints && showsAverage(standings)
    // Beside points, the record column drops when text is scaled large or the average column is shown.
    val showsBalance = showsRecord && (!showsPoints || (LocalDensity.current.fontScale < HIDE_BALANCE_FONT_SCALE && !showAverage))
    val c = OnePadelTheme.colors
    val locale = rememberLocale()
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Column header.
        Row(
            modifier = Modifier.padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(COLUMN_SPACING),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Header cells must keep the same order, widths and alignment as the cells in
            // StandingRow, or the columns drift apart.
            Cell("#", RANK_WIDTH, MaterialTheme.typography.labelMedium, c.details.metadata, TextAlign.Start)
            Text(
                stringResource(R.string.court_col_player),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = c.details.metadata,
                maxLines = 1
            )
            if (showsPoints) {
                Cell(stringResource(R.string.court_col_pts), NUMBER_WIDTH, MaterialTheme.typography.labelMedium, c.details.metadata)
                // The average sits between points and difference, matching the order in each row.
                if (showAverage) Cell(stringResource(R.string.court_col_average), NUMBER_WIDTH, MaterialTheme.typography.labelMedium, c.details.metadata)
                Cell(stringResource(R.string.court_col_dif), NUMBER_WIDTH, MaterialTheme.typography.labelMedium, c.details.metadata)
            }
            if (showsBalance) {
                Cell(stringResource(R.string.court_col_balance), BALANCE_WIDTH, MaterialTheme.typography.labelMedium, c.details.metadata)
            }
        }
        OnePadelDivider()
        standings.forEachIndexed { index, standing ->
            val average = if (showAverage) averagePerMatch(standing, locale) else null
            val personID = standing.player.personID
            // A player without a personID, or the viewer's own row, gets no compare action. With
            // viewer null, every row with an account is tappable.
            val compare: (() -> Unit)? = if (onCompare != null && personID != null && personID != viewer) {
                { onCompare(personID) }
            } else null
            StandingRow(
                standing = standing, rank = index + 1,
                isChampion = standing.player.id in championIds,
                showsPoints = showsPoints, showsBalance = showsBalance, average = average,
                face = face(standing.player),
                onCompare = compare
            )
            // Dividers go only between rows, never after the last.
            if (index < standings.lastIndex) OnePadelDivider()
        }
        // Note explaining the average column.
        if (showAverage) {
            Text(
                stringResource(R.string.court_average_note),
                modifier = Modifier.padding(top = 10.dp).testTag("standings.averageNote"),
                style = MaterialTheme.typography.bodySmall,
                color = c.details.metadata
            )
        }
    }
}

/** Font scale from which the record column is hidden beside the points columns. */
internal const val HIDE_BALANCE_FONT_SCALE = 1.10f

/** One player row. The semantics tree gets one node carrying the whole sentence. */
@Composable
private fun StandingRow(
    standing: Standing, rank: Int, isChampion: Boolean,
    showsPoints: Boolean, showsBalance: Boolean, average: String?, face: OnePadelFace, onCompare: (() -> Unit)?
) {
    val c = OnePadelTheme.colors
    val numberStyle = tabular(MaterialTheme.typography.bodyMedium)
    // Spoken as one sentence: rank and measure, the average when shown, then the champion note.
    val averagePhrase = average?.let {
        // matchesPlayed is passed twice: once to pick the plural form and once as a format
        // argument.
        pluralStringResource(R.plurals.court_row_spoken_average, standing.matchesPlayed, standing.matchesPlayed, it)
    } ?: ""
    val label = (if (showsPoints) {
        // The plural form is picked by totalPoints. pointDiff goes in as a raw Int, not the signed
        // text shown in the cell.
        pluralStringResource(
            R.plurals.court_row_spoken, standing.totalPoints,
            rank, standing.player.name, standing.totalPoints, standing.pointDiff
        )
    } else {
        pluralStringResource(
            R.plurals.court_row_spoken_wins, standing.matchesWon,
            rank, standing.player.name, standing.matchesWon
        )
    }) + averagePhrase + if (isChampion) ". " + stringResource(R.string.court_champion) else ""
    // The row is clickable only when it can open a comparison.
    val rowModifier = Modifier.padding(vertical = 12.dp)
        .then(if (onCompare != null) Modifier.clickable(role = Role.Button) { onCompare() } else Modifier)
        .clearAndSetSemantics {
            contentDescription = label
            // The click action is set again here because this block replaces the row's semantics.
            // Returning true reports the action as handled.
            if (onCompare != null) onClick { onCompare(); true }
        }
    Row(modifier = rowModifier, horizontalArrangement = Arrangement.spacedBy(COLUMN_SPACING), verticalAlignment = Alignment.CenterVertically) {
        // A champion's rank and name share the selection colour and a semibold name, while other
        // rows use metadata and primary colours.
        Cell(rank.toString(), RANK_WIDTH, numberStyle, if (isChampion) c.actions.selection else c.details.metadata, TextAlign.Start)
        OnePadelPlayerLabel(
            face = face,
            modifier = Modifier.weight(1f),
            diameter = 26.dp,
            style = numberStyle.copy(fontWeight = if (isChampion) FontWeight.SemiBold else FontWeight.Normal),
            color = if (isChampion) c.actions.selection else c.content.primary,
            maxLines = 1
        )
        if (showsPoints) {
            Cell(standing.totalPoints.toString(), NUMBER_WIDTH, numberStyle, c.onCourt.marker)
            if (average != null) Cell(average, NUMBER_WIDTH, numberStyle, c.content.secondary)
            Cell(signedDifference(standing.pointDiff), NUMBER_WIDTH, numberStyle, c.content.secondary)
        }
        // The record reads wins-ties-losses, for example "5-1-2".
        if (showsBalance) Cell("${standing.matchesWon}-${standing.matchesTied}-${standing.matchesLost}", BALANCE_WIDTH, numberStyle, c.content.secondary)
    }
}

/** A fixed-width, single-line cell whose width scales with the user's font size. */
@Composable
private fun RowScope.Cell(text: String, width: Dp, style: TextStyle, color: Color, align: TextAlign = TextAlign.End) {
    val density = LocalDensity.current
    Text(
        text, modifier = Modifier.width(width * density.fontScale),
        style = style, color = color, textAlign = align, softWrap = false
    )
}

/** The read-only standings screen; shows an empty state when there are no standings. */
@Composable
fun StandingsReadOnlyScreen(standings: List<Standing>, chrome: CourtChrome, onBack: () -> Unit) {
    CourtScaffold(title = stringResource(R.string.court_standings), chrome = chrome, onBack = onBack) { padding ->
        OnePadelPage(padding = padding) {
            // An empty list shows the empty state instead of a table with only a header.
            if (standings.isEmpty()) {
                OnePadelEmptyState(
                    title = stringResource(R.string.court_no_standings),
                    message = stringResource(R.string.court_no_standings_message),
                    icon = Icons.Rounded.FormatListNumbered
                )
            } else {
                // With no champion ids and no onCompare, every row is plain and non-interactive.
                StandingsTable(standings, championIds = emptySet())
            }
        }
    }
}
