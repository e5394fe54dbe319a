package com.tellarex.app.feature.tournament

import androidx.compose.ui.graphics.ImageBitmap

/** Photo sélectionnée pour le résultat. */
internal class PickedResultPhoto(
    val image: ImageBitmap,
)
