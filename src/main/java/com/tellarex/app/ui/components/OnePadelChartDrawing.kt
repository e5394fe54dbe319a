package com.tellarex.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import kotlin.math.sqrt

/**
 * Draws one line of chart text anchored at [center]: [xAlign] and [yAlign] run from 0 (the text
 * starts / its top is at the point) to 1 (it ends / its bottom is there); 0.5 centres it. A
 * [maxWidth] ellipsizes longer text.
 */
fun DrawScope.drawLabel(
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    center: Offset,
    xAlign: Float = 0.5f,
    yAlign: Float = 0.5f,
    maxWidth: Float? = null,
) {
    val layout = measurer.measure(
        text = text,
        style = style,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        constraints = maxWidth?.let { Constraints(maxWidth = it.toInt().coerceAtLeast(0)) } ?: Constraints(),
    )
    drawText(
        textLayoutResult = layout,
        topLeft = Offset(
            center.x - layout.size.width * xAlign,
            center.y - layout.size.height * yAlign,
        ),
    )
}

/**
 * A smooth line through [points] (sorted by x) that never overshoots between two of them:
 * monotone cubic interpolation (Fritsch–Carlson). Fewer than two points give a lone move.
 */
fun monotonePath(points: List<Offset>): Path {
    val path = Path()
    if (points.isEmpty()) return path
    path.moveTo(points[0].x, points[0].y)
    val n = points.size
    if (n < 2) return path
    val dx = FloatArray(n - 1) { points[it + 1].x - points[it].x }
    val slope = FloatArray(n - 1) { if (dx[it] == 0f) 0f else (points[it + 1].y - points[it].y) / dx[it] }
    // Tangents: the mean of neighbouring slopes, zero at a local extremum.
    val tangent = FloatArray(n) { i ->
        when (i) {
            0 -> slope[0]
            n - 1 -> slope[n - 2]
            else -> if (slope[i - 1] * slope[i] <= 0f) 0f else (slope[i - 1] + slope[i]) / 2f
        }
    }
    // Limit the tangents so that each segment stays monotone.
    for (i in 0 until n - 1) {
        if (slope[i] == 0f) {
            tangent[i] = 0f
            tangent[i + 1] = 0f
        } else {
            val a = tangent[i] / slope[i]
            val b = tangent[i + 1] / slope[i]
            val h = a * a + b * b
            if (h > 9f) {
                val t = 3f / sqrt(h)
                tangent[i] = t * a * slope[i]
                tangent[i + 1] = t * b * slope[i]
            }
        }
    }
    for (i in 0 until n - 1) {
        val p0 = points[i]
        val p1 = points[i + 1]
        val third = dx[i] / 3f
        path.cubicTo(
            p0.x + third, p0.y + tangent[i] * third,
            p1.x - third, p1.y - tangent[i + 1] * third,
            p1.x, p1.y,
        )
    }
    return path
}
