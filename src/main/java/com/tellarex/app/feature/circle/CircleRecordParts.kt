package com.tellarex.app.feature.circle

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelMark
import com.tellarex.app.ui.format.signed
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.results.OnePadelCircleRecord

/**
 * Shared record visuals. No data, no navigation: rendering only.
 */

// Role-routed reads of the result palette.
@Composable private fun winColor() = OnePadelTheme.colors.results.win
@Composable private fun tieColor() = OnePadelTheme.colors.results.tie
@Composable private fun lossColor() = OnePadelTheme.colors.results.loss

/**
 * Segmented win/tie/loss bar: the WIDTHS carry the proportions. Hidden from accessibility — the
 * caller's columns carry the equivalent words. Zeroes render no segment (and their separators
 * vanish with them); a fully empty/awaiting record draws only the quiet `grouped` track.
 */
@Composable
fun CircleRecordBar(
    record: OnePadelCircleRecord,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    cornerRadius: Dp = 3.dp,
) {
    // Colours are read here, during composition, because the draw block below cannot call
    // composables.
    val grouped = OnePadelTheme.colors.surfaces.grouped
    val segments =
        listOf(
            record.wins to winColor(),
            record.ties to tieColor(),
            record.losses to lossColor(),
        ).filter { it.first > 0 }
    // An empty clearAndSetSemantics block removes the bar from the semantics tree entirely.
    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .clearAndSetSemantics {},
    ) {
        val corner = CornerRadius(cornerRadius.toPx())
        val gap = 1.5.dp.toPx()
        // The track is what an awaiting record shows.
        drawRoundRect(grouped, size = size, cornerRadius = corner)
        // Clamping to 1 keeps the division below defined for a record with nothing played, where
        // only the track shows.
        val played = maxOf(1, record.played).toFloat()
        // Gaps are counted only between drawn segments, so a zero count leaves no empty separator
        // behind.
        val separators = maxOf(0, segments.size - 1)
        // Width per game after the gaps are taken out. For example, a 300px bar with two 3px gaps
        // and 10 played gives 29.4px per game.
        val unit = (size.width - separators * gap) / played
        var x = 0f
        segments.forEachIndexed { index, (count, color) ->
            val width = maxOf(3.dp.toPx(), count * unit)
            val first = index == 0
            val last = index == segments.lastIndex
            val left = x
            val right = x + width
            // Only the outer ends of the bar are rounded.
            val segmentPath =
                Path().apply {
                    addRoundRect(
                        RoundRect(
                            left,
                            0f,
                            right,
                            size.height,
                            topLeftCornerRadius = if (first) corner else CornerRadius.Zero,
                            topRightCornerRadius = if (last) corner else CornerRadius.Zero,
                            bottomRightCornerRadius = if (last) corner else CornerRadius.Zero,
                            bottomLeftCornerRadius = if (first) corner else CornerRadius.Zero,
                        ),
                    )
                }
            drawPath(segmentPath, color)
            // The next segment starts one gap after this one's right edge.
            x += width + gap
        }
    }
}

/**
 * Segmented bar carrying NUMBERS (count, labelMedium Bold, tabular) in the text colour of their
 * segment; the loss count sits on `content.primary`. Segments split the full width by
 * proportion, bounded below so a small number stays legible — the bound redistributes along what
 * it squeezed (and when even equal shares are too thin, the segments go equal instead). Zeros
 * contribute no segment. Hidden from accessibility — the figure columns carry the words.
 */
@Composable
fun CircleNumberedBar(
    record: OnePadelCircleRecord,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors

    class Segment(val count: Int, val fill: Color, val text: Color)

    val segments =
        listOf(
            Segment(record.wins, winColor(), colors.actions.label),
            Segment(record.ties, tieColor(), colors.actions.label),
            Segment(record.losses, lossColor(), colors.content.primary),
        ).filter { it.count > 0 }
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(22.dp)
            .clearAndSetSemantics {},
    ) {
        val gap = 2.dp
        // This must match the spacedBy(gap) below so that the segment widths plus the gaps equal
        // maxWidth.
        val totalGap = gap * maxOf(0, segments.size - 1)
        val usable = maxWidth - totalGap
        // Widths are worked out in dp as plain floats. 26 is the floor that keeps a bold count
        // readable. Zero counts are already filtered out, so none of them is raised to the floor.
        val segmentWidths = widths(segments.map { it.count }, usable.value, 26f)
        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
            segments.forEachIndexed { index, segment ->
                val first = index == 0
                val last = index == segments.lastIndex
                val corner = RoundedCornerShape(
                    topStart = if (first) 6.dp else 0.dp,
                    bottomStart = if (first) 6.dp else 0.dp,
                    topEnd = if (last) 6.dp else 0.dp,
                    bottomEnd = if (last) 6.dp else 0.dp,
                )
                Box(
                    Modifier
                        .width(segmentWidths[index].dp)
                        .height(22.dp)
                        .background(segment.fill, corner),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = segment.count.toString(),
                        style = MaterialTheme.typography.labelMedium.tabular()
                            .copy(fontWeight = FontWeight.Bold),
                        color = segment.text,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Proportional segment widths that still TOTAL the width: every share is bounded below at
 * `minimum`, and when the flooring of a small segment squeezes the others, the remaining width
 * redistributes along the unfloored counts' proportions. When even equal shares are below the
 * bound, the shares go equal instead. Empty, zero-sum or non-positive widths give all zeros.
 */
fun widths(
    counts: List<Int>,
    width: Float,
    minimum: Float,
): List<Float> {
    // Worked example: counts [1, 9], width 100, minimum 26. The proportional start is [10, 90];
    // index 0 floors to 26 and the other takes the remaining 74, giving [26, 74], which still
    // totals 100.
    val total = counts.sum()
    if (counts.isEmpty() || total <= 0 || width <= 0f) return counts.map { 0f }
    // When the minimum cannot fit every segment, the shares are equal and may fall below the
    // minimum, but they still total the width.
    if (counts.size * minimum >= width) {
        return counts.map { width / counts.size }
    }
    val widths = counts.map { it.toFloat() / total * width }.toMutableList()
    val floored = mutableSetOf<Int>()
    // Each pass floors at least one more index or stops, so the loop runs at most counts.size
    // times. Floored widths stay fixed while free ones are rescaled from their own counts, so no
    // rounding builds up across passes.
    while (true) {
        val newlyFloored = counts.indices.filter { it !in floored && widths[it] < minimum }
        if (newlyFloored.isEmpty()) break
        floored += newlyFloored
        val freeIndices = counts.indices.filter { it !in floored }
        val freeCount = freeIndices.sumOf { counts[it] }
        // This uses the total floored so far, not just this pass, because every free share is
        // recomputed from the full remainder.
        val remaining = width - floored.size * minimum
        floored.forEach { widths[it] = minimum }
        // This guards the division below when every unfloored count is zero.
        if (freeCount == 0) break
        freeIndices.forEach { widths[it] = counts[it].toFloat() / freeCount * remaining }
    }
    return widths
}

/**
 * The word legend. FlowRow so the entries wrap on a narrow screen rather than truncate. Hidden
 * from accessibility.
 */
@Composable
fun CircleWordLegend(modifier: Modifier = Modifier) {
    FlowRow(
        modifier.semantics { hideFromAccessibility() },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        legendWord(stringResource(R.string.circle_legend_won_by_you), winColor())
        legendWord(stringResource(R.string.circle_legend_tied), tieColor())
        legendWord(stringResource(R.string.circle_legend_lost), lossColor())
    }
}

@Composable
private fun legendWord(text: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(12.dp)
                .background(color, RoundedCornerShape(3.dp)),
        )
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = OnePadelTheme.colors.content.secondary,
        )
    }
}

/**
 * W·T·L legend — labelSmall SemiBold abbreviations beside their segment colour. Reads as one
 * labelled unit through its own content description ([circle_legend_description]); the inner
 * letters are therefore hidden from accessibility so a screen reader announces the full words,
 * not "W T L".
 */
@Composable
fun CircleLegend(modifier: Modifier = Modifier) {
    // The string is read in composition because the semantics block below is not composable.
    val description = stringResource(R.string.circle_legend_description)
    Row(
        modifier.clearAndSetSemantics {
            contentDescription = description
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        legendLetter(stringResource(R.string.circle_legend_short_won), winColor())
        legendLetter(stringResource(R.string.circle_legend_short_tied), tieColor())
        legendLetter(stringResource(R.string.circle_legend_short_lost), lossColor())
    }
}

@Composable
private fun legendLetter(text: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(color, RoundedCornerShape(2.dp)))
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
            color = OnePadelTheme.colors.details.metadata,
        )
    }
}

/**
 * Figures row: the W/T/L counts beside tinted squares — the same small marks as the
 * [CircleLegend] entries. Hidden from accessibility — the caller's columns carry the equivalent
 * words.
 */
@Composable
fun CircleFigures(
    record: OnePadelCircleRecord,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleSmall,
) {
    Row(
        modifier.semantics { hideFromAccessibility() },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        figure(record.wins, winColor(), style)
        figure(record.ties, tieColor(), style)
        figure(record.losses, lossColor(), style)
    }
}

@Composable
private fun figure(value: Int, color: Color, style: TextStyle) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(color, RoundedCornerShape(2.dp)))
        Text(
            text = "$value",
            style = style.tabular(),
            color = OnePadelTheme.colors.content.primary,
        )
    }
}

/**
 * Balance pill — capsule, 12sp Bold, tabular. Positive → `results.favor` with `actions.label`
 * text; zero/negative → `surfaces.raised` with `content.secondary` text.
 */
@Composable
fun CircleBalancePill(value: Int, modifier: Modifier = Modifier) {
    val colors = OnePadelTheme.colors
    // Zero shares the negative styling, and only a strictly positive balance gets the favour
    // colour.
    val positive = value > 0
    Text(
        text = signed(value),
        modifier =
            modifier
                .background(
                    if (positive) colors.results.favor else colors.surfaces.raised,
                    CircleShape,
                ).padding(horizontal = 8.dp, vertical = 2.dp),
        style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold).tabular(),
        color = if (positive) colors.actions.label else colors.content.secondary,
        maxLines = 1,
    )
}

/**
 * A figure label — [icon] + [text] in a tight 3dp lockup. The text shrinks (down to 7sp) before
 * it truncates with an ellipsis.
 */
@Composable
fun CircleFigureLabel(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 160.dp),
            style =
                MaterialTheme.typography.labelSmall.tabular().copy(
                    fontWeight = FontWeight.Medium,
                ),
            color = OnePadelTheme.colors.details.metadata,
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = 7.sp,
                    maxFontSize = MaterialTheme.typography.labelSmall.fontSize,
                    stepSize = 0.5.sp,
                ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The metadata-coloured brand mark at 11dp. */
@Composable
fun CircleRetaGlyph(modifier: Modifier = Modifier) {
    OnePadelMark(
        modifier.size(11.dp),
        OnePadelTheme.colors.details.metadata,
        OnePadelTheme.colors.details.metadata,
    )
}

/**
 * Three stepped plinths with rounded tops, hidden from accessibility.
 */
@Composable
fun CirclePodiumGlyph(modifier: Modifier = Modifier) {
    val color = OnePadelTheme.colors.details.metadata
    Canvas(
        modifier
            .size(width = 12.dp, height = 11.dp)
            .semantics { hideFromAccessibility() },
    ) {
        // Three bars at 0.27 and two gaps at 0.095 fill exactly the full width (0.81 + 0.19 =
        // 1.0).
        val barW = size.width * 0.27f
        val gap = size.width * 0.095f
        // Heights as fractions of the canvas, with the middle plinth tallest. Each bar is anchored
        // to the bottom edge.
        listOf(0.65f, 1f, 0.42f).forEachIndexed { index, fraction ->
            val barH = size.height * fraction
            val corner = size.height * 0.08f
            // Index 2 starts at 0.73 of the width and ends exactly at the right edge.
            val left = index * (barW + gap)
            drawPath(
                Path().apply {
                    addRoundRect(
                        RoundRect(
                            left = left,
                            top = size.height - barH,
                            right = left + barW,
                            bottom = size.height,
                            topLeftCornerRadius = CornerRadius(corner),
                            topRightCornerRadius = CornerRadius(corner),
                        ),
                    )
                },
                color,
            )
        }
    }
}

/**
 * The content of one stat tile — a big tabular value over its caption.
 */
@Composable
fun ColumnScope.CircleStatTileContent(
    value: String,
    tint: Color,
    caption: @Composable () -> Unit,
) {
    // A single line; overflowing digits are clipped.
    Text(
        text = value,
        style = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.Bold).tabular(),
        color = tint,
        maxLines = 1,
        overflow = TextOverflow.Clip,
    )
    // The caption sits below the value because this runs in the caller's ColumnScope.
    caption()
}

/**
 * One stat tile: a raised, rounded tile holding [CircleStatTileContent].
 */
@Composable
fun CircleStatTile(
    value: String,
    tint: Color,
    modifier: Modifier = Modifier,
    caption: @Composable () -> Unit,
) {
    val surfaces = OnePadelTheme.colors.surfaces
    // Clipping before the background keeps the raised fill inside the rounded corners. Padding
    // after it insets the content within the fill.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(surfaces.raised)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        CircleStatTileContent(value, tint, caption)
    }
}
