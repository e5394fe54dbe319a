/*
 * Renders a person's Game tab in Jetpack Compose: a legend and swipeable pager of Circle highlight
 * cards, then a card with a cumulative net-wins line chart. PersonGameSection shows each part only
 * when its list in PersonGameUi is non-empty, so NetWinsChart is only reached with at least one
 * point. NetWinsChart gets its plotted values from OnePadelNetWinsChart.plots and the indices of
 * dated x-axis labels from OnePadelNetWinsChart.labelled. It then draws grid, baseline, fill,
 * line, dots and labels on one Canvas, in that order, so later layers paint over earlier ones.
 */
package com.tellarex.app.feature.person

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.feature.circle.CircleHighlight
import com.tellarex.app.feature.circle.CircleHighlightCard
import com.tellarex.app.feature.circle.CircleLegend
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelPeekPager
import com.tellarex.app.ui.components.drawLabel
import com.tellarex.app.ui.format.rememberLocale
import com.tellarex.app.ui.format.shortDate
import com.tellarex.app.ui.format.signed
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.results.OnePadelMyGameCharts
import com.tellarex.core.results.OnePadelNetWinsChart

/**
 * The Game tab: a swipeable pager of the person's Circle highlights under a
 * legend, followed by the net-wins chart when there are points to plot.
 */
@Composable
fun PersonGameSection(
    game: PersonGameUi,
    faces: OnePadelFaces,
) {
    Column(
        modifier = Modifier.testTag("person.game"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Legend pinned right above the ladder it explains.
        if (game.highlights.isNotEmpty()) {
            Row {
                // The weighted spacer takes the free width, pushing the legend to the trailing
                // edge of the row.
                Spacer(Modifier.weight(1f))
                CircleLegend()
            }
            // Pages are keyed by highlight id, so Compose tracks each card by identity rather than
            // position when the list changes.
            OnePadelPeekPager(
                items = game.highlights,
                key = { it.id },
            ) { highlight ->
                CircleHighlightCard(
                    item = highlight,
                    faces = faces,
                    overlineText = overline(highlight.kind),
                    neutral = true,
                )
            }
        }
        // The chart's range code calls minOf and maxOf on the plots, so it is only composed when
        // there is at least one point.
        if (game.points.isNotEmpty()) {
            NetWinsChart(points = game.points)
        }
    }
}

/** The overline for a Game card; only best partner and nemesis get one. */
@Composable
private fun overline(kind: CircleHighlight.Kind): String? = when (kind) {
    // The when has no else branch, so adding a new Kind will not compile until it is mapped here.
    CircleHighlight.Kind.NEMESIS -> stringResource(R.string.person_game_nemesis)
    CircleHighlight.Kind.BEST_PARTNER -> stringResource(R.string.person_game_best_partner)
    CircleHighlight.Kind.WORST_PARTNER,
    CircleHighlight.Kind.FAVOURITE_RIVAL,
    -> null
}

/**
 * The cumulative net-wins line, drawn around a dashed zero baseline. Only a
 * few dates are labelled, fewer at accessibility text size; the card is read
 * out as one line with the current net total.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun NetWinsChart(
    points: List<OnePadelMyGameCharts.CumulativePoint>,
) {
    val palette = OnePadelTheme.colors
    val charts = palette.charts
    val locale = rememberLocale()
    // An empty list reads as a net of 0.
    val net = points.lastOrNull()?.total ?: 0
    val accessibility = isAccessibilityTextSize()

    // Plots are recomputed only when the points list changes, while the checkpoint indices below
    // are recomputed on every composition.
    val plots = remember(points) { OnePadelNetWinsChart.plots(points) }
    // With four points and limit 3, at most three date labels are drawn; at accessibility text
    // size the limit drops to two.
    val checkpoints = OnePadelNetWinsChart.labelled(
        count = points.size,
        limit = if (accessibility) 2 else 3,
    )

    val headline = stringResource(R.string.person_game_win_balance)
    // This string becomes the card's whole contentDescription, because clearAndSetSemantics
    // replaces the semantics of the headline, readout and canvas.
    val spoken = stringResource(R.string.person_game_win_balance_spoken, signed(net))

    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
        .tabular()
        .copy(color = charts.label)

    // Shared by both header layouts so the readout's style and colour stay the same in each:
    // favour colour only when net is above zero, the title colour for zero and negative nets.
    @Composable
    fun NetReadout() {
        Text(
            text = signed(net),
            style = MaterialTheme.typography.headlineSmall
                .tabular()
                .copy(fontWeight = FontWeight.Bold),
            color = if (net > 0) palette.results.favor else palette.headers.title,
        )
    }

    // The card is read out as a single line; the chart itself is not announced.
    OnePadelCard(
        modifier = Modifier
            .testTag("person.game.netWins")
            .clearAndSetSemantics { contentDescription = spoken },
        padding = 14.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // At accessibility text size the headline and readout are stacked; otherwise they
            // share a row with the headline taking the free width.
            if (accessibility) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = headline,
                        style = MaterialTheme.typography.titleSmall,
                        color = palette.headers.title,
                    )
                    NetReadout()
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = headline,
                        style = MaterialTheme.typography.titleSmall,
                        color = palette.headers.title,
                        modifier = Modifier.weight(1f),
                    )
                    NetReadout()
                }
            }

            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
            ) {
                // The left pad leaves room for the value labels drawn 8dp left of the plot, and
                // the bottom pad leaves room for the date labels drawn 6dp below it.
                val leftPad = 34.dp.toPx()
                val rightPad = 8.dp.toPx()
                val topPad = 8.dp.toPx()
                val bottomPad = 22.dp.toPx()
                val plotWidth = size.width - leftPad - rightPad
                val plotHeight = size.height - topPad - bottomPad
                // Zero is forced into the range, so the dashed baseline is always inside the plot
                // even when every total is positive or every total is negative.
                val floorValue = minOf(0, plots.minOf { it.total })
                val ceilValue = maxOf(0, plots.maxOf { it.total })
                // Span is at least 1, so yOf never divides by zero. When all totals are 0, floor
                // and ceil are both 0 and the baseline sits on the plot's bottom edge.
                val span = maxOf(ceilValue - floorValue, 1)
                // Dividing by the point count maps plot index 0 to the left edge and index
                // points.size to the right edge. With 4 points, index 2 lands halfway across.
                val segments = maxOf(points.size, 1)

                // Example: floor -2, ceil 4, span 6. A total of 4 maps to topPad, -2 to the plot
                // bottom, and 0 to two thirds of the way down.
                fun yOf(total: Int): Float =
                    topPad + plotHeight * (1f - (total - floorValue).toFloat() / span)

                fun xOf(index: Int): Float =
                    leftPad + plotWidth * (index.toFloat() / segments)

                // Grid lines about three steps apart across the range, plus zero.
                val step = maxOf(1, Math.ceil(span / 3.0).toInt())
                // Example: span 6 gives step 2 and values -2, 0, 2, 4. With floor -3 and ceil 4,
                // span 7 gives step 3 and values -3, 0, 3, so the ceiling itself gets no line.
                // Zero passes the filter even when it is off the step.
                val gridValues = (floorValue..ceilValue)
                    .filter { (it - floorValue) % step == 0 || it == 0 }
                    .distinct()
                // Zero gets a label but no solid line here; its line is the dashed baseline drawn
                // next.
                gridValues.forEach { value ->
                    if (value != 0) {
                        val y = yOf(value)
                        drawLine(
                            color = charts.axis.copy(alpha = 0.4f),
                            start = Offset(leftPad, y),
                            end = Offset(size.width - rightPad, y),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    // Labels are drawn for every grid value, with xAlign 1 and their center 8dp
                    // left of the plot's left edge.
                    drawLabel(
                        measurer = measurer,
                        text = signed(value),
                        style = labelStyle,
                        center = Offset(leftPad - 8.dp.toPx(), yOf(value)),
                        xAlign = 1f,
                    )
                }

                // Zero baseline, dashed and in the full axis colour.
                drawLine(
                    color = charts.axis,
                    start = Offset(leftPad, yOf(0)),
                    end = Offset(size.width - rightPad, yOf(0)),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        intervals = floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                    ),
                )

                // A plot with index 0 starts the path with moveTo; every other plot extends it
                // with lineTo, in the order plots is given.
                val line = Path()
                plots.forEach { point ->
                    if (point.index == 0) {
                        line.moveTo(xOf(0), yOf(point.total))
                    } else {
                        line.lineTo(xOf(point.index), yOf(point.total))
                    }
                }
                // Quiet wash between the line and the zero baseline.
                val fill = Path().apply {
                    addPath(line)
                    // Dropping from the last plot to the baseline and returning along it to the
                    // left edge closes the line into the area between line and zero.
                    lineTo(xOf(plots.last().index), yOf(0))
                    lineTo(xOf(0), yOf(0))
                    close()
                }
                // The fill is drawn before the stroke so the line stays on top of the wash.
                drawPath(
                    path = fill,
                    color = charts.primary.copy(alpha = 0.08f),
                )
                drawPath(
                    path = line,
                    color = charts.primary,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
                )

                // A dot per plot after the zero start, the latest one larger.
                plots.filter { it.index > 0 }.forEach { point ->
                    val endpoint = point.index == plots.last().index
                    // The dot for any plot sharing the last plot's index is drawn at 4.5dp, the
                    // others at 2.5dp.
                    drawCircle(
                        color = charts.primary,
                        radius = (if (endpoint) 4.5f else 2.5f).dp.toPx(),
                        center = Offset(xOf(point.index), yOf(point.total)),
                    )
                }

                // Each checkpoint is a plot index; getOrNull skips an index past the end of plots.
                checkpoints.forEachIndexed { i, index ->
                    // Skip a checkpoint without a plot or without a date.
                    val millis = plots.getOrNull(index)?.dateEpochMillis ?: return@forEachIndexed
                    val anchor: Float
                    // The first label gets xAlign 0 and the last gets xAlign 1, while middle
                    // labels get 0.5. A lone checkpoint also gets 0.5 because the size check comes
                    // first.
                    when {
                        checkpoints.size == 1 -> {
                            anchor = 0.5f
                        }
                        i == 0 -> {
                            anchor = 0f
                        }
                        i == checkpoints.lastIndex -> {
                            anchor = 1f
                        }
                        else -> anchor = 0.5f
                    }
                    // Date labels use yAlign 0, with their center 6dp below the plot's bottom
                    // edge.
                    drawLabel(
                        measurer = measurer,
                        text = shortDate(millis, locale),
                        style = labelStyle,
                        center = Offset(xOf(index), topPad + plotHeight + 6.dp.toPx()),
                        xAlign = anchor,
                        yAlign = 0f,
                    )
                }
            }
        }
    }
}
