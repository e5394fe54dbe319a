/*
 * Draws a simplified padel court outline on a Compose canvas and offers it inside a captioned
 * card. OnePadelCourtSketch fixes the canvas to a 2:1 shape, converts its Dp sizes to pixels with
 * the current density, and passes them to the DrawScope extension. That extension places the
 * perimeter, lines and optional ball as fractions of the box it is given. OnePadelCourtCard stacks
 * the sketch above a centred caption and exposes only that caption to accessibility.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelTheme
import kotlin.math.min

/** Schizzo decorativo del campo da padel, nascosto all'accessibilità. */
@Composable
fun OnePadelCourtSketch(
    modifier: Modifier = Modifier,
    lineWidth: Dp = 1.dp,
    ball: Offset? = Offset(0.65f, 0.71f),
    ballDiameter: Dp = 14.dp,
    stroke: Color = OnePadelTheme.colors.details.icon.copy(alpha = 0.65f),
    ballColor: Color = OnePadelTheme.colors.results.favor,
) {
    val density = LocalDensity.current

    // aspectRatio(2f) makes the height half the width, so a 300px-wide canvas is 150px tall.
    Canvas(
        modifier = modifier
            .aspectRatio(2f)
            .semantics { hideFromAccessibility() },
    ) {
        // The whole canvas is the box, so the sketch's outer stroke is centred on the canvas
        // edges.
        drawOnePadelCourtSketch(
            origin = Offset.Zero,
            box = size,
            stroke = stroke,
            strokeWidth = with(density) { lineWidth.toPx() },
            ball = ball,
            ballRadius = with(density) { ballDiameter.toPx() } / 2f,
            ballColor = ballColor,
        )
    }
}

/** Disegna perimetro e linee del campo nel riquadro dato; `ball` è in coordinate relative al riquadro. */
fun DrawScope.drawOnePadelCourtSketch(
    origin: Offset,
    box: Size,
    stroke: Color,
    strokeWidth: Float,
    ball: Offset?,
    ballRadius: Float,
    ballColor: Color,
) {
    val w = box.width
    val h = box.height
    // The corner radius is 3% of the shorter side, so a 300x150 box gets 4.5px corners.
    val corner = min(w, h) * 0.03f

    drawRoundRect(
        color = stroke,
        topLeft = origin,
        size = box,
        cornerRadius = CornerRadius(corner),
        style = Stroke(width = strokeWidth, join = StrokeJoin.Round),
    )

    // Linee verticali a frazioni della larghezza del campo.
    val verticalLineFractions = floatArrayOf(0.230f, 0.500f, 0.775f)
    for (fraction in verticalLineFractions) {
        // For w = 300 the vertical lines fall at x = 69, 150 and 232.5 from the origin.
        val x = origin.x + w * fraction
        drawLine(stroke, Offset(x, origin.y), Offset(x, origin.y + h), strokeWidth)
    }
    val midY = origin.y + h / 2f
    // The centre line is drawn only in the two outer zones, from each edge to the nearest outer
    // vertical line. The 0.230 and 0.775 here must match verticalLineFractions, or the segments
    // will not meet those lines.
    drawLine(stroke, Offset(origin.x, midY), Offset(origin.x + w * 0.230f, midY), strokeWidth)
    drawLine(stroke, Offset(origin.x + w * 0.775f, midY), Offset(origin.x + w, midY), strokeWidth)

    // A null ball draws nothing. The default (0.65, 0.71) in a 300x150 box gives a centre at (195,
    // 106.5) from the origin.
    ball?.let {
        val cx = origin.x + it.x * w
        val cy = origin.y + it.y * h
        drawCircle(ballColor, ballRadius, center = Offset(cx, cy))
    }
}

@Composable
fun OnePadelCourtCard(
    caption: String,
    modifier: Modifier = Modifier,
    padding: Dp = 22.dp,
) {
    // clearAndSetSemantics drops the children's semantics, so the Text is not read separately. The
    // caption is announced once, as the card's description.
    OnePadelCard(
        modifier = modifier.clearAndSetSemantics { contentDescription = caption },
        padding = padding,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OnePadelCourtSketch(modifier = Modifier.fillMaxWidth())
            Text(
                text = caption,
                style = MaterialTheme.typography.titleMedium,
                color = OnePadelTheme.colors.headers.title,
                textAlign = TextAlign.Center,
            )
        }
    }
}
