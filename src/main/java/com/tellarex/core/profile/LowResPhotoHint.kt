package com.tellarex.core.profile

/**
 * The low-resolution photo hint: shown when the saved photo's longest side is
 * positive but below 720px, unless the user dismissed it.
 */
object LowResPhotoHint {
    /** Storage key for "don't show again". */
    const val DISMISSED_KEY = "onepadel.lowResPhotoHint.dismissed"

    const val SHARP_MIN_PIXELS = 720

    /**
     * Null or non-positive sides never show the hint, and exactly 720 counts as sharp.
     */
    fun needsHint(longestSide: Int?, dismissed: Boolean): Boolean =
        !dismissed && longestSide != null && longestSide > 0 && longestSide < SHARP_MIN_PIXELS

    /** Display cap: half of the given side. */
    fun maxDisplaySide(pixels: Int): Int = pixels / 2
}
