package com.tellarex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics

/**
 * Deterministic procedural landscape for [key], drawn as geometry on a
 * [androidx.compose.foundation.Canvas] and clipped to a circle, so the same key
 * always yields the same picture at any size.
 *
 * [key] is the SHA-256 hex from [OnePadelLandscapeKey]. The glyph is decorative
 * and hidden from accessibility.
 */
@Composable
fun OnePadelLandscapeAvatar(
    key: String,
    modifier: Modifier = Modifier,
) {
    // The scene is rebuilt only when the key changes, not on every recomposition.
    val landscape = remember(key) { OnePadelLandscape.make(key) }

    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .semantics {
                hideFromAccessibility()
            },
    ) {
        // aspectRatio asks for a square, but if the constraints still force a rectangle, the scene
        // fills the smaller side so the circle holds all of it.
        drawLandscape(landscape, minOf(size.width, size.height))
    }
}

/**
 * Draws the same landscape inline at [origin] with [diameter], clipped to a
 * circle. Visually identical to [OnePadelLandscapeAvatar] for the same key.
 *
 * The clip and translate are rolled back in `finally` blocks, so no clip or
 * offset leaks into whatever is drawn afterwards.
 */
fun DrawScope.drawOnePadelLandscape(key: String, origin: Offset, diameter: Float) {
    val clip = Path().apply {
        addOval(Rect(origin, Size(diameter, diameter)))
    }
    // The layer size is put back after drawing, so callers see the same size before and after.
    val layer = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.clipPath(clip, ClipOp.Intersect)
        drawContext.transform.translate(origin.x, origin.y)
        try {
            // The scene is built fresh on every call here, unlike the avatar composable, which
            // remembers it per key.
            drawLandscape(OnePadelLandscape.make(key), diameter)
        } finally {
            drawContext.transform.translate(-origin.x, -origin.y)
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = layer
    }
}

private fun OnePadelLandscape.HSL.toColor(alpha: Float = 1f) =
    Color(rgb.first.toFloat(), rgb.second.toFloat(), rgb.third.toFloat(), alpha)

// The layer math works in a 0..1 space so the same landscape scales to any size;
// this maps one coordinate in that space to a pixel offset.
private fun point(size: Float, u: Double, v: Double) = Offset((u * size).toFloat(), (v * size).toFloat())

// Sky, stars, sun, optional moon, then one of two grounds: a sea (with an
// optional island and reflections) or layered mountain ridges.
private fun DrawScope.drawLandscape(scene: OnePadelLandscape, s: Float) {
    val full = Size(s, s)

    // Sky — three stops, top to bottom.
    drawRect(
        brush = Brush.verticalGradient(
            0f to scene.top.toColor(),
            0.75f to scene.bottom.toColor(),
            1f to scene.bottom.toColor(),
            startY = 0f,
            endY = s,
        ),
        topLeft = Offset.Zero,
        size = full,
    )

    // Stars.
    scene.stars.forEach { star ->
        drawCircle(
            color = Color.White.copy(alpha = star.alpha.toFloat()),
            radius = (star.radius * s).toFloat(),
            center = point(s, star.x, star.y),
        )
    }

    // Sun — a soft glow plus the disc.
    val sun = point(s, scene.sunX, scene.sunY)
    val sunR = (scene.sunRadius * s).toFloat()
    // The glow covers the whole square and fades to transparent at 3.2 sun radii, so it never
    // leaves a hard edge inside the frame.
    drawRect(
        brush = Brush.radialGradient(
            listOf(scene.sun.toColor(0.45f), scene.sun.toColor(0f)),
            center = sun,
            radius = sunR * 3.2f,
        ),
        size = full,
    )
    drawCircle(scene.sun.toColor(), radius = sunR, center = sun)

    // Moon — night only, a crescent notch offset from the sun's own spot.
    if (scene.isNight) {
        // A disc in the shadow colour sits over the sun, shifted right and up. With a radius of
        // 10, it is 9 wide and centred at (x+4.5, y-2), leaving a crescent.
        drawCircle(
            scene.moonShadow.toColor(),
            radius = sunR * 0.9f,
            center = Offset((sun.x + sunR * 0.45f), sun.y - sunR * 0.2f),
        )
    }

    if (scene.sea != null) {
        val sea = scene.sea
        val horizonY = (scene.horizon * s).toFloat()

        // Water body — gradient from the horizon down to the bottom.
        drawRect(
            brush = Brush.verticalGradient(
                listOf(sea.top.toColor(), sea.bottom.toColor()),
                startY = horizonY,
                endY = s,
            ),
            topLeft = Offset(0f, horizonY),
            size = Size(s, s - horizonY),
        )

        // Optional island above the horizon.
        sea.island?.let { island ->
            drawPath(island.ridge(s), island.color.toColor())
            // Re-cover its base so only the crest pokes up out of the water.
            val rehorizon = ((scene.horizon + 0.005) * s).toFloat()
            // The water is redrawn from 0.005 below the horizon, which hides the island's lower
            // body.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(sea.top.toColor(), sea.bottom.toColor()),
                    startY = rehorizon,
                    endY = s,
                ),
                topLeft = Offset(0f, rehorizon),
                size = Size(s, s - rehorizon),
            )
        }

        // Reflections — horizontal slivers striped down the water.
        val strokeW = maxOf(1f, s * 0.014f)
        sea.reflections.forEachIndexed { i, halfW ->
            val vv = scene.horizon + (1 - scene.horizon) * (0.12 + i * 0.17)
            drawLine(
                scene.sun.toColor(0.55f),
                start = point(s, scene.sunX - halfW, vv),
                end = point(s, scene.sunX + halfW, vv),
                strokeWidth = strokeW,
                cap = StrokeCap.Round,
            )
        }
    } else {
        // Mountain ridges, back to front.
        scene.layers.forEach { layer ->
            drawPath(layer.ridge(s), layer.color.toColor())
        }
    }
}

// A single Layer's contour as a closed path: anchored just below the bottom
// corners, one straight segment per height sample.
private fun OnePadelLandscape.Layer.ridge(s: Float): Path {
    val path = Path()
    // Anchors 2% past each side and below the bottom keep the filled shape flush with the edges.
    var start = point(s, -0.02, 1.02)
    path.moveTo(start.x, start.y)
    val last = (heights.size - 1).toDouble()
    heights.forEachIndexed { i, hh ->
        val p = point(s, -0.02 + (i.toDouble() / last) * 1.04, hh.toDouble())
        path.lineTo(p.x, p.y)
    }
    start = point(s, 1.02, 1.02)
    path.lineTo(start.x, start.y)
    path.close()
    return path
}
