/*
 * Maps integer values onto a DrawScope's plot area and draws its horizontal grid. The constructor
 * fixes the plot rectangle once from the scope size, reserving 36dp left for labels and 24dp
 * below. y() turns a value into a pixel row, and the axis and zero-line functions draw across
 * left..right at those rows.
 */
package com.tellarex.app.feature.mygame

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.tellarex.app.ui.components.drawLabel
import com.tellarex.app.ui.format.signed
import kotlin.math.ceil
import kotlin.math.floor

// Chart plot area with a left-hand value axis: maps integer values in [lo, hi] to y coordinates.
internal class Frame(
    val scope: DrawScope,
    val lo: Int,
    val hi: Int,
    topPadding: Float = 8f,
) {
    val left = scope.toPx(Dp(36f))
    val right = scope.size.width - scope.toPx(Dp(8f))
    val top = topPadding
    val bottom = scope.size.height - scope.toPx(Dp(24f))
    /**
     * Clamped to at least 1 so y() never divides by zero when hi equals lo (or hi is below lo).
     */
    private val span = maxOf(1, hi - lo)

    val width get() = right - left

    /**
     * Linear: lo lands on bottom and lo + span on top, e.g. lo=0, hi=10 puts 5 halfway.
     */
    fun y(value: Int) = bottom - (value - lo).toFloat() / span * (bottom - top)

    // Roughly four evenly spaced ticks, aligned to multiples of the step.
    private fun ticks(): List<Int> {
        val step = maxOf(1, ceil(span / 4.0).toInt())
        // Example: lo=-3, hi=5 gives span 8, step 2, first -4; the range yields -4,-2,0,2,4 and
        // the filter drops -4.
        val first = floor(lo.toDouble() / step).toInt() * step
        return (first..hi step step)
            .filter { it <= hi && lo <= it }
    }

    fun signedAxis(measurer: TextMeasurer, style: TextStyle, grid: Color, text: Color) =
        axis(measurer, style, grid) { signed(it) }

    fun countAxis(measurer: TextMeasurer, style: TextStyle, grid: Color) =
        axis(measurer, style, grid) { "$it" }

    private fun axis(
        measurer: TextMeasurer,
        style: TextStyle,
        grid: Color,
        label: (Int) -> String,
    ) {
        ticks().forEach { value ->
            scope.drawLine(
                grid,
                Offset(left, y(value)),
                Offset(right, y(value)),
                strokeWidth = scope.toPx(Dp(1f)),
            )
            // The label sits 8dp left of the plot edge, inside the reserved margin.
            scope.drawLabel(measurer, label(value), style, Offset(left - scope.toPx(Dp(8f)), y(value)), 1f)
        }
    }

    fun zeroLine(color: Color) {
        // Skipped when 0 is outside [lo, hi], since y(0) would fall outside the plot.
        if (lo <= 0 && hi >= 0) {
            scope.drawLine(
                color.copy(alpha = 0.65f),
                Offset(left, y(0)),
                Offset(right, y(0)),
                strokeWidth = scope.toPx(Dp(1f)),
            )
        }
    }
}

private fun DrawScope.toPx(dp: Dp): Float = dp.toPx()
