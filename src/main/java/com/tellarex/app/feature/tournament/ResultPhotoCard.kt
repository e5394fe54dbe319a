/*
 * Draws the result card through ResultPhotoPainter in two ways: into an offscreen bitmap at the
 * format's pixel size for export, and into a live DrawScope scaled to fit its width. Also builds
 * the photo filter's colour matrix. That matrix applies saturation first, then contrast, then a
 * blend toward a tint, all composed into one 4×5 matrix.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.tellarex.app.ui.theme.OnePadelColors

/**
 * Renders the result card into an offscreen bitmap of the format's pixel size,
 * using the same [ResultPhotoPainter] as [drawResultPhoto].
 */
fun renderResultPhoto(
    model: ResultPhotoModel,
    layout: ResultPhotoLayout,
    format: ResultPhotoFormat,
    photo: ImageBitmap?,
    framing: PhotoFraming,
    filter: ResultPhotoFilter,
    colors: OnePadelColors,
    measurer: TextMeasurer,
): ImageBitmap {
    // toInt truncates, so a fractional pixel size loses its fraction.
    val bitmap = ImageBitmap(
        format.pixelSize.width.toInt(),
        format.pixelSize.height.toInt(),
    )
    val drawScope = CanvasDrawScope()
    val canvas = Canvas(bitmap)

    // Density 1 keeps painter units equal to bitmap pixels before the scale transform below.
    drawScope.draw(
        density = Density(1f, 1f),
        layoutDirection = LayoutDirection.Ltr,
        canvas = canvas,
        size = format.pixelSize,
    ) {
        // The painter lays out in points; the export draws them at twice that scale.
        val renderScale = ResultPhotoFormat.SCALE
        withTransform({
            scale(renderScale, renderScale, Offset.Zero)
        }) {
            ResultPhotoPainter(
                scope = this,
                model = model,
                layout = layout,
                format = format,
                photo = photo,
                framing = framing,
                filter = filter,
                colors = colors,
                measurer = measurer,
            ).paint()
        }
    }

    return bitmap
}

/**
 * Paints the card into this scope, scaled from the format's point size to the
 * scope's width and clipped to the scope's bounds.
 */
fun DrawScope.drawResultPhoto(
    model: ResultPhotoModel,
    layout: ResultPhotoLayout,
    format: ResultPhotoFormat,
    photo: ImageBitmap?,
    framing: PhotoFraming,
    filter: ResultPhotoFilter,
    colors: OnePadelColors,
    measurer: TextMeasurer,
) {
    // The scale comes from width alone, e.g. a 1080-wide scope over a 540-point format gives 2.
    // Any height mismatch with the format's aspect is cut by the clip.
    val scale = size.width / format.pointSize.width
    clipRect(right = size.width, bottom = size.height) {
        withTransform({
            scale(scale, scale, Offset.Zero)
        }) {
            ResultPhotoPainter(
                scope = this,
                model = model,
                layout = layout,
                format = format,
                photo = photo,
                framing = framing,
                filter = filter,
                colors = colors,
                measurer = measurer,
            ).paint()
        }
    }
}

/**
 * Returns null for settings equal to PLAIN, so callers can skip colour filtering entirely.
 */
fun ResultPhotoFilter.colorMatrix(tint: Color): ColorMatrix? {
    if (!isEnabled) return null

    // Desaturate first, then apply contrast, then blend toward the tint colour.
    val saturationMatrix = ColorMatrix()
        .apply { setToSaturation(saturation) }
        .values
    val c = contrast
    // Keeps mid-grey fixed: with c = 1.08 the offset is -10.2, so 127.5 maps to 137.7 - 10.2 =
    // 127.5 while brighter and darker values spread apart.
    val translate = 127.5f * (1f - c)
    val contrastMatrix = floatArrayOf(
        c, 0f, 0f, 0f, translate,
        0f, c, 0f, 0f, translate,
        0f, 0f, c, 0f, translate,
        0f, 0f, 0f, 1f, 0f,
    )
    val opacity = tintOpacity
    // These weights sum to 1, so the tint rows change hue but leave each pixel's weighted
    // luminance unchanged.
    val (lumRed, lumGreen, lumBlue) = Triple(0.30f, 0.59f, 0.11f)
    val luminance = lumRed * tint.red + lumGreen * tint.green + lumBlue * tint.blue
    val tintMatrix =
        colorMatrixRow(opacity, lumRed, lumGreen, lumBlue, luminance, 0, tint.red) +
            colorMatrixRow(opacity, lumRed, lumGreen, lumBlue, luminance, 1, tint.green) +
            colorMatrixRow(opacity, lumRed, lumGreen, lumBlue, luminance, 2, tint.blue) +
            floatArrayOf(0f, 0f, 0f, 1f, 0f)

    // compose(a, b) applies b first, so pixels go through saturation, then contrast, then tint.
    return ColorMatrix(compose(tintMatrix, compose(contrastMatrix, saturationMatrix)))
}

/**
 * Builds one tint row: the channel keeps (1 - opacity) of itself and gains opacity times the input
 * luminance, plus a shift toward the tint's channel.
 */
private fun colorMatrixRow(
    opacity: Float,
    lumRed: Float,
    lumGreen: Float,
    lumBlue: Float,
    luminance: Float,
    index: Int,
    channel: Float,
): FloatArray = FloatArray(5).also { row ->
    row[0] = lumRed * opacity
    row[1] = lumGreen * opacity
    row[2] = lumBlue * opacity
    // Uses += because this slot already holds the channel's luminance weight.
    row[index] += 1f - opacity
    // Colour channels are 0..1, so ×255 moves the offset into the matrix's 0..255 range. With
    // opacity 0.85, pure red gives luminance 0.30 and a red offset of 0.85 × 0.70 × 255 ≈ 151.7.
    row[4] = opacity * (channel - luminance) * 255f
}

/**
 * Composes two row-major 4×5 colour matrices; the result applies [b] first,
 * then [a].
 */
private fun compose(a: FloatArray, b: FloatArray): FloatArray = FloatArray(20).also { result ->
    for (row in 0 until 4) {
        for (column in 0 until 4) {
            // Columns 0–3 form an ordinary 4×4 product, which includes alpha in column and row 3.
            result[row * 5 + column] = (0 until 4).sumOf { inside ->
                (a[row * 5 + inside] * b[inside * 5 + column]).toDouble()
            }.toFloat()
        }
        // The offset column treats b as having an implicit last row (0, 0, 0, 0, 1). It maps b's
        // offset through a's linear part, then adds a's own offset.
        result[row * 5 + 4] = ((0 until 4).sumOf { inside ->
            (a[row * 5 + inside] * b[inside * 5 + 4]).toDouble()
        }).toFloat() + a[row * 5 + 4]
    }
}
