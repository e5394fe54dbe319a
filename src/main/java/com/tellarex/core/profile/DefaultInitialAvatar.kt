package com.tellarex.core.profile

/**
 * Detects the default initial avatar: one dominant tile color plus the
 * initials drawn over it.
 *
 * Two-color-family heuristic on a small quantized palette: the most common
 * color must cover >=60% of the pixels, and the top two together >=95%.
 */
object DefaultInitialAvatar {
    /** Sampled pixel side. */
    const val SAMPLE_SIDE = 32
    private const val DOMINANT_MIN = 0.60
    private const val TOP_TWO_MIN = 0.95

    /** [pixels]: packed ARGB, [width]x[height] row-major. */
    fun isDefault(pixels: IntArray, width: Int, height: Int): Boolean {
        val total = width * height
        // Non-positive sizes or a buffer shorter than width*height never count as default; pixels
        // past width*height are ignored.
        if (width <= 0 || height <= 0 || pixels.size < total) return false
        // 5-bit-per-channel quantization (palette of 32768).
        val counts = HashMap<Int, Int>()
        repeat(total) { i ->
            val c = pixels[i]
            // Keeps the top 5 bits of alpha, red, green and blue, so near-identical shades share
            // one key.
            val key = ((c ushr 27) and 0x1F shl 15) or
                ((c ushr 19) and 0x1F shl 10) or
                ((c ushr 11) and 0x1F shl 5) or
                ((c ushr 3) and 0x1F)
            counts[key] = (counts[key] ?: 0) + 1
        }
        val top = counts.values.sortedDescending()
        val topCount = top.firstOrNull() ?: 0
        val secondCount = if (top.size > 1) top[1] else 0
        // For 32x32 (1024 pixels), the top color needs 615 pixels and the top two need 973.
        return topCount >= total * DOMINANT_MIN &&
            topCount + secondCount >= total * TOP_TWO_MIN
    }
}
