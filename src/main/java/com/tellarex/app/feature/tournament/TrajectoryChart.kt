/*
 * Draws a tournament's place-per-round chart on a Compose Canvas and renders a start-to-finish
 * place transition with raised ordinal suffixes. TrajectoryChart first derives the position range,
 * the tick set and an accessibility narrative from the trajectory's points. Inside the Canvas it
 * maps round numbers and positions to pixels through mapX and mapY, then draws gridlines, the
 * line, the dots and the value labels in that order. PlaceTransition chooses a finish colour and
 * places two Place texts around an arrow, each with its own spoken description.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellarex.app.R
import com.tellarex.app.ui.components.drawLabel
import com.tellarex.app.ui.components.finishOrdinalSuffix
import com.tellarex.app.ui.components.monotonePath
import com.tellarex.app.ui.format.rememberIsSpanish
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.results.OnePadelTournamentTrajectory
import kotlin.math.abs

/**
 * Position-per-round line+dots Canvas chart. Y-axis is inverted (best place at the top);
 * the field ends are always ticked, and the observed best/worst places only when no
 * other tick is within two places.
 */
@Composable
fun TrajectoryChart(
    trajectory: OnePadelTournamentTrajectory,
    modifier: Modifier = Modifier,
) {
    val charts = OnePadelTheme.colors.charts
    val isSpanish = rememberIsSpanish()
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val tickStyle = tabular(MaterialTheme.typography.labelSmall).copy(color = charts.label)
    val pointLabelStyle = tickStyle.copy(fontWeight = FontWeight.SemiBold)
    val points = trajectory.points
    val positions = points.map { it.position }
    // These fallbacks only apply to an empty list, and in that case the Canvas draws nothing.
    val minPos = positions.minOrNull() ?: 1
    val maxPos = positions.maxOrNull() ?: trajectory.fieldSize
    // The sorted set keeps ticks ascending and drops duplicates. For example, with a field of 16
    // and positions 2..9, the set starts as {1, 16}. Position 2 is skipped because 1 is within two
    // places, and 9 is added, giving [1, 9, 16].
    val ticks = sortedSetOf(1, trajectory.fieldSize).also { t ->
        listOf(minPos, maxPos).forEach { v ->
            if (t.none { abs(it - v) < 2 }) t.add(v)
        }
    }.toList()
    val roundNumbers = points.map { it.roundNumber }
    val chartDescription = stringResource(R.string.tournament_trajectory_chart_cd)
    // The whole chart is read out as one string, for example "<description>. R1: 3, R2: 5", and
    // the clearAndSetSemantics below replaces any child semantics with it.
    val narrative = buildString {
        append(chartDescription)
        append(". ")
        append(points.joinToString(", ") { "R${it.roundNumber}: ${it.position}" })
    }
    // The left and bottom pads leave room for the place and round labels drawn outside the plot
    // area.
    val padLeft = with(density) { 36.dp.toPx() }
    val padRight = with(density) { 12.dp.toPx() }
    val padTop = with(density) { 20.dp.toPx() }
    val padBottom = with(density) { 24.dp.toPx() }
    val lineWidth = with(density) { 3.dp.toPx() }
    val pointRadius = with(density) { 4.75.dp.toPx() }
    val axisWidth = with(density) { 1.dp.toPx() }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp)
            .clearAndSetSemantics { contentDescription = narrative },
    ) {
        // This return also guards roundNumbers.min() and max() below, which throw on an empty
        // list.
        if (points.isEmpty()) return@Canvas
        val w = size.width - padRight
        val h = size.height - padBottom
        // When every point has the same place, a ±0.5 margin would still work, but it is widened
        // to ±1 so the lone place sits mid-height. For example, places all 4 give 3..5. Otherwise
        // half a place of margin keeps dots off the edges.
        val yLo = if (minPos == maxPos) minPos - 1.0 else minPos - 0.5
        val yHi = if (minPos == maxPos) maxPos + 1.0 else maxPos + 0.5
        // The half-round margin gives a single round a span of 1, so mapX never divides by zero.
        val xLo = roundNumbers.min() - 0.5
        val xHi = roundNumbers.max() + 0.5

        fun xAt(round: Int) = mapX(padLeft, xLo, xHi, w, round)
        fun yAt(position: Int) = mapY(padTop, yLo, yHi, h, position)

        // Y gridlines + labels.
        for (tick in ticks.filter { it.toDouble() in yLo..yHi }) {
            val y = yAt(tick)
            drawLine(charts.axis, start = Offset(padLeft, y), end = Offset(w, y), strokeWidth = axisWidth)
            // Spanish places get the ordinal marker, so 3 becomes "3.º".
            val label = if (isSpanish) "$tick.º" else tick.toString()
            drawLabel(
                measurer, label, tickStyle,
                center = Offset(padLeft - 8.dp.toPx(), y),
                xAlign = 1f,
            )
        }
        // Rounds on X.
        for (round in roundNumbers) {
            val x = xAt(round)
            drawLine(charts.axis, start = Offset(x, padTop), end = Offset(x, h), strokeWidth = axisWidth)
            drawLabel(measurer, "R$round", tickStyle, center = Offset(x, h + 6.dp.toPx()), yAlign = 0f)
        }
        // Monotone cubic line through the points.
        val pts = points.map { Offset(xAt(it.roundNumber), yAt(it.position)) }
        drawPath(
            path = monotonePath(pts),
            color = charts.primary,
            style = Stroke(width = lineWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        pts.forEachIndexed { i, p ->
            drawCircle(charts.primary, radius = pointRadius, center = p)
            // Bold value above the dot, flipped below it for the lowest position number
            // (the top-most point).
            val posLabel = points[i].position.toString()
            // Every point tied at minPos flips its label, not just the first one.
            val isLowest = points[i].position == minPos
            val off = if (isLowest) (4.dp.toPx() + pointRadius) else -pointRadius - 4.dp.toPx()
            drawLabel(
                measurer, posLabel, pointLabelStyle,
                center = Offset(p.x, p.y + off),
                yAlign = if (isLowest) 0f else 1f,
            )
        }
    }
}

/**
 * The "X→Y" place transition: the start muted, an arrow, and the finish coloured for
 * first place, for an improvement over the start, or neutral otherwise. Either side can
 * be null, which draws an em dash.
 */
@Composable
fun PlaceTransition(
    start: Int?,
    end: Int?,
    isSpanish: Boolean,
    modifier: Modifier = Modifier,
) {
    val scheme = OnePadelTheme.colors
    // Branch order matters. A win takes precedence over an improvement, so 5→1 is coloured
    // achievement, 5→3 is favor, 2→4 is title, and a null start with end 3 is also title.
    val finishColor = when {
        end == null -> scheme.details.metadata
        end == 1 -> scheme.results.achievement
        start != null && end < start -> scheme.results.favor
        else -> scheme.headers.title
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Place(start, scheme.details.metadata, isSpanish)
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = scheme.details.icon,
        )
        Place(end, finishColor, isSpanish)
    }
}

// One place number with a smaller, raised ordinal suffix; null shows an em dash.
@Composable
private fun Place(position: Int?, color: Color, isSpanish: Boolean) {
    // A null position leaves the description empty, so the em dash is not spoken.
    val description = position?.let { stringResource(R.string.tournament_position_cd, it) }.orEmpty()
    val style = tabular(MaterialTheme.typography.headlineSmall)
        .copy(fontSize = 34.sp, fontWeight = FontWeight.Bold)
    val text = buildAnnotatedString {
        if (position == null) {
            append("—")
        } else {
            val suffix = finishOrdinalSuffix(position, isSpanish)
            // Here the number and the period are written at full size with no raised span.
            if (!isSpanish && suffix == ".") {
                append("$position.")
            } else {
                // In Spanish the period stays at full size and the suffix is raised slightly at
                // 21sp. In English the suffix is smaller, at 14sp, and raised higher.
                append(if (isSpanish) "$position." else "$position")
                withStyle(
                    SpanStyle(
                        fontSize = if (isSpanish) 21.sp else 14.sp,
                        baselineShift = BaselineShift(if (isSpanish) 0.2f else 0.45f),
                    ),
                ) { append(suffix) }
            }
        }
    }
    Text(
        text = text,
        color = color,
        style = style,
        modifier = Modifier.clearAndSetSemantics { contentDescription = description },
    )
}

/**
 * Maps a round linearly from [xLo, xHi] onto [padLeft, w]. For example, rounds 1..3 give 0.5..3.5,
 * so round 2 has a fraction of 0.5 and lands midway.
 */
private fun mapX(padLeft: Float, xLo: Double, xHi: Double, w: Float, value: Int): Float =
    padLeft + ((value - xLo) / (xHi - xLo)).toFloat() * (w - padLeft)

/**
 * Maps a place linearly from [yLo, yHi] onto [padTop, h]. Because canvas y grows downward, smaller
 * place numbers land nearer the top, which gives the inverted axis.
 */
private fun mapY(padTop: Float, yLo: Double, yHi: Double, h: Float, value: Int): Float =
    padTop + ((value - yLo) / (yHi - yLo)).toFloat() * (h - padTop)
