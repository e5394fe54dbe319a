/*
 * Carries one person's display data for avatars: name, optional id, photo, landscape key and flags
 * that default to off.
 */
package com.tellarex.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap

data class OnePadelFace(
    val name: String,
    val personId: String? = null,
    val photo: ImageBitmap? = null,
    val landscapeKey: String? = null,
    val isViewer: Boolean = false,
    val isHidden: Boolean = false,
    val isManualWithoutAccount: Boolean = false,
)
