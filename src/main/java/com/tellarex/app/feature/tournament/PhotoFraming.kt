package com.tellarex.app.feature.tournament

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.math.max

/**
 * Cadre de la photo de résultat (zoom + décalage).
 *
 * [zoom] est un facteur au-dessus du remplissage minimal : 1.0 couvre juste la
 * zone de cadrage, 3.0 zoome 3× plus. [offset] est le décalage du centre de
 * l'image par rapport au centre de la zone, exprimé en fractions de la zone
 * (0.5 = décalé d'une demi-largeur). Un décalage à 0 garde le cadrage centré ;
 * le clamp borne le décalage pour que la photo recouvre toujours entièrement la
 * zone, sans jamais laisser de vide le long d'un bord.
 */
data class PhotoFraming(
    val zoom: Float = 1f,
    val offset: Offset = Offset.Zero,
) {

    /** Rectangle (espace écran de la zone) qu'occuperait l'image bitmap [imageSize]. */
    fun rect(imageSize: Size, canvas: Size): Rect {
        // Clamp first: panned and zoomed store unbounded values, and drawing them raw could leave
        // gaps.
        val f = clamped(imageSize, canvas)
        val scale = fillScale(imageSize, canvas) * f.zoom
        val w = imageSize.width * scale
        val h = imageSize.height * scale
        val cx = canvas.width / 2f + f.offset.x * canvas.width
        val cy = canvas.height / 2f + f.offset.y * canvas.height
        return Rect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
    }

    /** Cadrage borné : zoom dans [1, 3], décalage limité pour éviter les vides. */
    fun clamped(imageSize: Size, canvas: Size): PhotoFraming {
        val z = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        val scale = fillScale(imageSize, canvas) * z
        // An empty zone would make the divisions below infinite or NaN, so only the zoom is
        // bounded and the offset is kept as is.
        if (canvas.width <= 0f || canvas.height <= 0f) return copy(zoom = z)
        // The allowed offset is half the overhang divided by the zone size. Example: a 1000×500
        // image in a 400×400 zone gives fillScale 0.8, so 800×400 at zoom 1; maxX = (800 − 400) /
        // 2 / 400 = 0.5 and maxY = 0.
        val maxX = max(0f, (imageSize.width * scale - canvas.width) / 2f) / canvas.width
        val maxY = max(0f, (imageSize.height * scale - canvas.height) / 2f) / canvas.height
        val ox = offset.x.coerceIn(-maxX, maxX)
        val oy = offset.y.coerceIn(-maxY, maxY)
        return PhotoFraming(zoom = z, offset = Offset(ox, oy))
    }

    /** Décale le cadrage d'un glissement [translation] en pixels écran (avant clamp). */
    fun panned(translation: Offset, canvas: Size): PhotoFraming {
        if (canvas.width <= 0f || canvas.height <= 0f) return this
        return copy(offset = Offset(offset.x + translation.x / canvas.width, offset.y + translation.y / canvas.height))
    }

    /** Multiplie le zoom par [factor] (un pincement). */
    fun zoomed(factor: Float): PhotoFraming = copy(zoom = zoom * factor)

    companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 3f

        /** Échelle qui fait juste remplir la zone quelle que soit la forme de la photo. */
        fun fillScale(imageSize: Size, canvas: Size): Float {
            // A zero-sized image would divide by zero; returning 1 leaves the scale unchanged.
            if (imageSize.width <= 0f || imageSize.height <= 0f) return 1f
            return max(canvas.width / imageSize.width, canvas.height / imageSize.height)
        }
    }
}
