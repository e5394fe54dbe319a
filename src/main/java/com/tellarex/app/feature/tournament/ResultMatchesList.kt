/*
 * Lays out a finished tournament's results as Compose UI: each round's matches under a round
 * title, then an optional playoff section. Round matches go through MatchRow and playoff matches
 * are built inline, but both draw each side with MatchSideLine, so weight, dimming, avatars and
 * accessibility text behave the same in both. A side's Outcome, from comparing scores or matching
 * the winner id, picks bold names and full-ink scores. At ordinary font scales a pair's names go
 * through the PairNames custom layout, and at large scales they stack one per line.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.model.PlayoffBracket
import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.Match

/// Every round's matches in one vertical column, rounds in number order,
/// followed by the playoff when the tournament had one.
@Composable
fun ResultMatchesList(record: TournamentRecord, faces: OnePadelFaces, modifier: Modifier = Modifier) {
    // 20dp separates whole round blocks from each other and from the playoff block; 8dp inside a
    // block separates the title from its matches.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // sortedBy returns a new, stable-sorted list, so record.rounds keeps its order and rounds
        // sharing a number stay in their given order.
        for (round in record.rounds.sortedBy { it.number }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.tournament_round, round.number),
                    style = MaterialTheme.typography.titleMedium,
                    color = OnePadelTheme.colors.headers.title,
                )
                Column {
                    // The court label is the match's position in the round plus one, so the first
                    // match reads as court 1; a divider goes only between matches, never above the
                    // first.
                    round.matches.forEachIndexed { matchIndex, match ->
                        if (matchIndex > 0) OnePadelDivider()
                        MatchRow(match, matchIndex + 1, faces)
                    }
                }
            }
        }
        // With no playoff the column ends after the last round.
        record.playoff?.let { Playoff(it, faces) }
    }
}

/// One played match: a court line (number + played state) above the two sides,
/// the two scores trailing. The side with the higher score has its names run
/// at `.semibold`.
@Composable
private fun MatchRow(match: Match, courtIndex: Int, faces: OnePadelFaces) {
    val colors = OnePadelTheme.colors
    val s1 = match.scoresPair1
    val s2 = match.scoresPair2
    // Won or Lost is decided only when both scores exist. If either is missing, both sides count
    // as Tied, so neither side is bold. For example, scores 6 and 4 give side 1 Won and side 2
    // Lost.
    val side1Outcome = if (s1 != null && s2 != null) outcome(mine = s1, theirs = s2) else Outcome.Tied
    val side2Outcome = if (s1 != null && s2 != null) outcome(mine = s2, theirs = s1) else Outcome.Tied

    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.tournament_court_label, courtIndex),
                style = MaterialTheme.typography.bodySmall,
                color = colors.details.metadata,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Uses the same either-score-missing test as the Tied fallback above, so a half-scored
            // match is also labelled as not played.
            if (s1 == null || s2 == null) {
                Text(
                    stringResource(R.string.tournament_not_played),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.details.metadata,
                    maxLines = 1,
                )
            }
        }
        // Each side's players map to faces in list order, and that order sets both the avatar
        // order and the name order.
        MatchSideLine(match.pair1.map(faces::face), s1, side1Outcome)
        MatchSideLine(match.pair2.map(faces::face), s2, side2Outcome)
    }
}

/**
 * Equal scores give Tied, so neither side is bold and neither score dims for losing.
 */
private fun outcome(mine: Int, theirs: Int): Outcome = when {
    mine > theirs -> Outcome.Won
    mine < theirs -> Outcome.Lost
    else -> Outcome.Tied
}

/// One side's line: the faces, the names, and the side's trailing score. A
/// winning side's names read `.semibold`; a `null` score prints an em dash.
@Composable
private fun MatchSideLine(faces: List<OnePadelFace>, score: Int?, outcome: Outcome) {
    val colors = OnePadelTheme.colors
    // Stack the names one per line only at large font scales; keep them
    // inline at ordinary sizes.
    val wrapsNames = LocalDensity.current.fontScale >= STACKED_NAMES_FONT_SCALE
    // Only Won gets SemiBold; Tied and Lost both stay Normal.
    val nameStyle = MaterialTheme.typography.bodyMedium.copy(
        fontWeight = if (outcome == Outcome.Won) FontWeight.SemiBold else FontWeight.Normal,
    )
    // Avatar size, minimum row height and score width all grow with the font scale; at scale 1.5
    // the avatar is 33dp.
    val avatarSize = 22.dp * LocalDensity.current.fontScale
    // Used only for the accessibility description below, not for the visible names.
    val facesDescription = faces.joinToString(" & ") { it.name }
    val verticalAlignment = if (wrapsNames) Alignment.Top else Alignment.CenterVertically

    // clearAndSetSemantics drops the children's semantics, so a screen reader hears one phrase
    // such as "Ana & Ben, 6", or just the names when the score is null.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 28.dp * LocalDensity.current.fontScale)
            .clearAndSetSemantics {
                contentDescription = score?.let { "$facesDescription, $it" } ?: facesDescription
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = verticalAlignment,
    ) {
        // Negative spacing overlaps each avatar with the previous one by 30% of the avatar size,
        // about 6.6dp at 22dp.
        Row(horizontalArrangement = Arrangement.spacedBy(-avatarSize * 0.3f), verticalAlignment = Alignment.Top) {
            faces.forEach { OnePadelAvatar(face = it, size = avatarSize) }
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The stacked path shows each name on its own line with no "&" and no line limit, so
            // long names can wrap instead of being cut.
            if (wrapsNames) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    faces.forEach {
                        Text(it.name, style = nameStyle, color = colors.content.primary)
                    }
                }
            } else {
                // The inline path passes all names to PairNames, which uses its two-name layout
                // only when there are exactly two.
                PairNames(faces.map(OnePadelFace::name), nameStyle, colors.content.primary, colors.content.secondary)
            }
        }
        // The side's own score; it reads at full ink unless the side lost or
        // the match is unplayed, in which case it dims.
        Text(
            text = score?.toString() ?: "—",
            style = tabular(nameStyle),
            color = if (outcome == Outcome.Lost || score == null) {
                // The score dims for a loss or a missing score. A tied side that has a score keeps
                // full ink.
                colors.content.secondary
            } else {
                colors.content.primary
            },
            maxLines = 1,
            textAlign = TextAlign.End,
            modifier = Modifier.width(28.dp * LocalDensity.current.fontScale),
        )
    }
}

/**
 * Names stack at a font scale of 1.5 or above, because the comparison is >=.
 */
private const val STACKED_NAMES_FONT_SCALE = 1.5f

/// The two-up pair's names joined by a `secondary "&"` with the players kept
/// whole. Both names sit on one line when they fit; otherwise the first name
/// and the "&" take the first line and the second name the next one.
@Composable
private fun PairNames(names: List<String>, style: TextStyle, color: Color, ampersandColor: Color) {
    // Any count other than two, including zero or one, falls back to a single joined line that
    // ellipsizes.
    if (names.size != 2) {
        Text(names.joinToString(" & "), style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
        return
    }
    Layout(
        content = {
            Text(names[0], style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("&", style = style, color = ampersandColor, maxLines = 1)
            Text(names[1], style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
    ) { measurables, constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // The ampersand is measured first because its width sets the gap: half its width on each
        // side.
        val ampersand = measurables[1].measure(loose)
        val gap = ampersand.width / 2
        // maxIntrinsicWidth gives each name's unwrapped width without measuring it, so the fit
        // check happens before any name is placed.
        val firstWidth = measurables[0].maxIntrinsicWidth(constraints.maxHeight)
        val secondWidth = measurables[2].maxIntrinsicWidth(constraints.maxHeight)
        // For example, names 80 and 60 wide with a 10-wide "&" (gap 5) need 80+5+10+5+60 = 160.
        val inlineWidth = firstWidth + gap + ampersand.width + gap + secondWidth
        // With unbounded width the line always stays inline; otherwise it stays inline only if the
        // total fits within maxWidth.
        if (!constraints.hasBoundedWidth || inlineWidth <= constraints.maxWidth) {
            // Both names fit: "first & second" on one line.
            val first = measurables[0].measure(loose)
            val second = measurables[2].measure(loose)
            val height = maxOf(first.height, ampersand.height, second.height)
            // constrainWidth clamps the inline width into the parent's range, so a parent minimum
            // can widen the box beyond the text.
            layout(constraints.constrainWidth(inlineWidth), constraints.constrainHeight(height)) {
                first.placeRelative(0, 0)
                ampersand.placeRelative(first.width + gap, 0)
                second.placeRelative(first.width + gap + ampersand.width + gap, 0)
            }
        } else {
            // Too narrow: "first &" on the first line, the second name whole below.
            val firstMaxWidth = (constraints.maxWidth - gap - ampersand.width).coerceAtLeast(0)
            val first = measurables[0].measure(loose.copy(maxWidth = firstMaxWidth))
            // The second name may use the full width on its own line and ellipsizes only if it is
            // still too wide.
            val second = measurables[2].measure(loose)
            val lineHeight = maxOf(first.height, ampersand.height)
            // The wrapped layout always reports the full maxWidth, whatever the names' real
            // widths.
            layout(constraints.maxWidth, constraints.constrainHeight(lineHeight + second.height)) {
                first.placeRelative(0, 0)
                ampersand.placeRelative(first.width + gap, 0)
                // The second name starts at the left edge, one line height down, under "first &".
                second.placeRelative(0, lineHeight)
            }
        }
    }
}

/// The finished knockout's stages in order, same match-row shape.
@Composable
private fun Playoff(bracket: PlayoffBracket, faces: OnePadelFaces) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnePadelSectionHeader(stringResource(R.string.tournament_playoff))
        // Stages are shown in the order playedStages yields them, each with its own title.
        bracket.playedStages.forEach { stage ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stageLabel(stage),
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.headers.title,
                )
                Column {
                    // Playoff rows carry no court label or "not played" line; only the two side
                    // lines appear.
                    bracket.matches(stage).forEachIndexed { index, match ->
                        if (index > 0) OnePadelDivider()
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Outcome here comes from the winner id rather than from the scores,
                            // so an equal score still shows a winner when an id is set.
                            val winnerId = match.winnerTeamId
                            MatchSideLine(
                                match.team1.players.map(faces::face),
                                match.score1,
                                winnerId.playoffSide(match.team1.id),
                            )
                            MatchSideLine(
                                match.team2.players.map(faces::face),
                                match.score2,
                                winnerId.playoffSide(match.team2.id),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A null winner makes both sides Tied. A winner equal to the team id makes that side Won, and any
 * other case, including a null team id with a winner set, gives Lost.
 */
private fun String?.playoffSide(teamId: String?): Outcome = when {
    this == null -> Outcome.Tied
    this == teamId -> Outcome.Won
    else -> Outcome.Lost
}

/**
 * The when is an expression over the enum, so a new PlayoffRoundStage will not compile until it
 * gets a label branch here.
 */
@Composable
private fun stageLabel(stage: PlayoffRoundStage): String = when (stage) {
    PlayoffRoundStage.QUARTERFINAL -> stringResource(R.string.tournament_stage_quarterfinal)
    PlayoffRoundStage.SEMIFINAL -> stringResource(R.string.tournament_stage_semifinal)
    PlayoffRoundStage.FINAL -> stringResource(R.string.tournament_stage_final)
}
