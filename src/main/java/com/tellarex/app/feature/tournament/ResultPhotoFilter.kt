/*
 * Filter settings for the photo: a fixed tinted look or a plain one, where plain counts as
 * disabled.
 */
package com.tellarex.app.feature.tournament

data class ResultPhotoFilter(val saturation: Float, val contrast: Float, val tintOpacity: Float) {
    val isEnabled get() = this != PLAIN
    companion object {
        val ONEPADEL = ResultPhotoFilter(0.08f, 1.08f, 0.85f)
        val PLAIN = ResultPhotoFilter(1f, 1f, 0f)

        fun settings(enabled: Boolean) = if (enabled) ONEPADEL else PLAIN
    }
}
