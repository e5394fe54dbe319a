/*
 * Defines two output image sizes and derives each format's point-space geometry by dividing pixels
 * by SCALE. Per-format insets and the model's header height are then subtracted to get the table
 * area.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.ui.geometry.Size

enum class ResultPhotoFormat(val pixelSize: Size) {
    STORY(Size(1080f, 1920f)),
    SQUARE(Size(1080f, 1080f));

    /**
     * Pixels divided by SCALE, e.g. STORY 1080x1920 gives 540x960 points.
     */
    val pointSize: Size
        get() = Size(pixelSize.width / SCALE, pixelSize.height / SCALE)

    val aspectRatio: Float
        get() = pixelSize.width / pixelSize.height

    val topInset: Float
        get() = if (this == STORY) 120f else 28f

    val bottomInset: Float
        get() = if (this == STORY) 200f else 64f

    val tableTopGap: Float
        get() = if (this == STORY) 24f else 12f

    val tableBottomInset: Float
        get() = if (this == STORY) 60f else 24f

    /**
     * Width leaves SIDE_INSET on both sides, so SQUARE gives 540 - 72 = 468.
     */
    val tableArea: Size
        get() = Size(
            pointSize.width - (2 * SIDE_INSET),
            pointSize.height - topInset - ResultPhotoModel.HEADER_HEIGHT - tableTopGap - tableBottomInset
        )

    companion object {
        const val SCALE = 2f
        const val SIDE_INSET = 36f
    }
}
