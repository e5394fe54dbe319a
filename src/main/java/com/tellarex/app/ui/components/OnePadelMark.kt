/*
 * Draws the brand mark on a square canvas. Every dimension scales from one side length, so the
 * drawing extension can also place the mark at any origin inside another canvas. The dot is drawn
 * last, over the frame.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import com.tellarex.app.ui.theme.OnePadelTheme
import kotlin.math.min

/**
 * The brand mark: a rounded-square frame with a vertical handle and a dot in
 * the top-right corner. Hidden from accessibility.
 */
@Composable
fun OnePadelMark(
    modifier: Modifier = Modifier,
    frameColor: Color = OnePadelTheme.colors.content.primary,
    dotColor: Color = OnePadelTheme.colors.results.favor,
) {
    Canvas(
        modifier =
            modifier.aspectRatio(1f).semantics(mergeDescendants = false) {
                hideFromAccessibility()
            },
    ) {
        // The smaller edge is used if the constraints defeat the aspect ratio: 100×80 gives side
        // 80, drawn from the top-left.
        drawOnePadelMark(origin = Offset.Zero, side = min(size.width, size.height), frameColor = frameColor, dotColor = dotColor)
    }
}

internal fun DrawScope.drawOnePadelMark(
    origin: Offset,
    side: Float,
    frameColor: Color,
    dotColor: Color,
) {
    val stroke = side * 0.07f
    // A stroke is centred on its path, so insetting by half the stroke keeps the outer edge inside
    // the bounds: side 100 gives stroke 7, inset 3.5 and a 93-wide rect.
    val inset = stroke / 2f
    drawRoundRect(
        color = frameColor,
        topLeft = Offset(origin.x + inset, origin.y + inset),
        size = Size(side - stroke, side - stroke),
        cornerRadius = CornerRadius(side * 0.24f - inset),
        style = Stroke(width = stroke),
    )
    // Round caps reach half a stroke past each end, so inset-shortened ends land the visible
    // handle at 25% and 72.5% of the side.
    drawLine(
        color = frameColor,
        start = Offset(origin.x + side * 0.5f, origin.y + side * 0.25f + inset),
        end = Offset(origin.x + side * 0.5f, origin.y + side * 0.725f - inset),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    drawCircle(
        color = dotColor,
        radius = side * 0.08f,
        center = Offset(origin.x + side * 0.8f, origin.y + side * 0.2f),
    )
}
