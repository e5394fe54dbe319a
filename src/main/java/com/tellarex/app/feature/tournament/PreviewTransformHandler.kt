/*
 * Feeds pinch and drag gestures on the preview to the composer as zoom and pan calls.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class PreviewTransformHandler(
    private val composer: ResultPhotoComposer,
    private val pointsPerPixel: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            composer.zoom(zoom)
            // detectTransformGestures reports pan in pixels, so it is scaled by pointsPerPixel;
            // zoom is a unitless factor and passes through unchanged.
            composer.pan(pan * pointsPerPixel)
        }
    }
}
