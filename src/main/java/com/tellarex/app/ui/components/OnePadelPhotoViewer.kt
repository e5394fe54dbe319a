/*
 * Shows a photo full-screen over a black backdrop in an edge-to-edge dialog. A spinner stands in
 * until the bitmap is available. The image is capped to a size derived from its larger pixel side
 * and keeps its proportions. Tapping anywhere that has no handler of its own, or pressing the
 * close button, calls onDismiss; closing the viewer is the caller's job.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.tellarex.core.profile.LowResPhotoHint

/**
 * Full-screen dialog showing a photo; tapping the backdrop or the close button dismisses it.
 */
@Composable
fun OnePadelPhotoViewer(source: Any, description: String, onDismiss: () -> Unit) {
    // Turning off the platform default width and decor fitting lets the black backdrop cover the
    // whole screen, system-bar areas included.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Called with 1_080; while this is null, the spinner branch below is shown.
        val dialogBitmap = rememberPhoto(source, 1_080)
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .background(Color.Black)
                    .testTag("person.photo.viewer"),
        ) {
            // Remembered so the same source survives recomposition; with indication set to null,
            // backdrop taps show no ripple.
            val tapDismissInteraction = remember { MutableInteractionSource() }
            // The image has no click handler, so taps on the photo also reach this clickable and
            // close the viewer.
            Box(
                modifier =
                    Modifier.fillMaxSize()
                        .clickable(
                            interactionSource = tapDismissInteraction,
                            indication = null,
                            onClick = onDismiss,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                if (dialogBitmap != null) {
                    val widthPx = dialogBitmap.width
                    val heightPx = dialogBitmap.height
                    // Takes the larger pixel side, so a 1600×1200 photo passes 1600; the result
                    // caps both width and height in dp.
                    val maxDisplaySide = LowResPhotoHint.maxDisplaySide(maxOf(widthPx, heightPx))
                    // Coercing the height to at least 1 avoids dividing by zero; a 1600×1200
                    // bitmap gives a ratio of about 1.33.
                    Image(
                        bitmap = dialogBitmap,
                        contentDescription = description,
                        modifier =
                            Modifier.sizeIn(
                                    maxWidth = maxDisplaySide.dp,
                                    maxHeight = maxDisplaySide.dp,
                                )
                                .aspectRatio(widthPx.toFloat() / heightPx.coerceAtLeast(1), matchHeightConstraintsFirst = false),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            }
            // Declared after the backdrop box so it draws on top; safeDrawingPadding keeps it
            // clear of bars and cutouts in this edge-to-edge dialog.
            IconButton(
                onClick = onDismiss,
                modifier =
                    Modifier.align(Alignment.TopEnd)
                        .safeDrawingPadding()
                        .padding(12.dp)
                        .size(44.dp)
                        .background(Color.White.copy(alpha = 0.15f), CircleShape)
                        .testTag("person.photo.close"),
            ) {
                // The spoken label comes from the semantics modifier rather than the
                // contentDescription argument.
                Icon(Icons.Outlined.Close, contentDescription = null, tint = Color.White, modifier = Modifier.semantics { contentDescription = "Close photo" })
            }
        }
    }
}
