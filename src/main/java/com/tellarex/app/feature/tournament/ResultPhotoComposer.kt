/*
 * Holds the result-photo editor's state as Compose snapshot state, so readers recompose on change.
 * Pan, zoom and format changes rebuild the framing and clamp it to the photo size and current
 * canvas. Without a photo these calls leave the framing alone. facesLoaded swaps in the loaded
 * model and clears the loading flag.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap

class ResultPhotoComposer(
    val photo: ImageBitmap?,
    initialModel: ResultPhotoModel,
) {
    var model by mutableStateOf(initialModel)
        private set
    var layout by mutableStateOf(ResultPhotoLayout.PODIUM)
    var format by mutableStateOf(ResultPhotoFormat.STORY)
    var filterEnabled by mutableStateOf(true)
    var framing by mutableStateOf(PhotoFraming())
        private set
    var isLoadingFaces by mutableStateOf(true)
        private set
    var saveState by mutableStateOf(SaveState.IDLE)

    val hasPhoto get() = photo != null
    /**
     * The tinted filter applies only when enabled and a photo exists.
     */
    val filter get() = ResultPhotoFilter.settings(filterEnabled and hasPhoto)
    val canvas get() = format.pointSize
    private val photoSize get() = photo?.let { Size(it.width.toFloat(), it.height.toFloat()) }

    enum class SaveState { IDLE, SAVING, SAVED, FAILED }

    fun facesLoaded(loaded: ResultPhotoModel) {
        model = loaded
        isLoadingFaces = false
    }

    fun pan(translation: Offset) {
        photoSize?.let { source ->
            framing = framing.panned(translation, canvas).clamped(source, canvas)
        }
    }

    fun zoom(factor: Float) {
        photoSize?.let { source ->
            framing = framing.zoomed(factor).clamped(source, canvas)
        }
    }

    fun chooseFormat(next: ResultPhotoFormat) {
        // Set first so the clamp below reads the new format's canvas size.
        format = next
        photoSize?.let { source ->
            framing = framing.clamped(source, canvas)
        }
    }

    fun setZoom(value: Float) {
        // Turns an absolute zoom into a relative factor: current 2, target 3 passes 1.5.
        zoom(value / framing.zoom)
    }

    companion object {
        const val MAX_PHOTO_DIMENSION = 2_400
    }
}
