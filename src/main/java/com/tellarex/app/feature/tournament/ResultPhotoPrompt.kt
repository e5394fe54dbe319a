/*
 * Lets the user attach a photo to a tournament result, either by capturing one with the camera
 * into a fixed cache file or by choosing an image in the system picker, and then shows
 * ResultPhotoSheet with it. Both activity-result callbacks go through present. It raises a shared
 * preparing flag that disables the buttons, decodes the image off the main thread through
 * decodePrepared, and stores the result in the picked state. The sheet stays on screen while
 * picked is non-null, and dismissing it clears picked. ResultPhotoShareButton opens the same sheet
 * without an image.
 */
package com.tellarex.app.feature.tournament

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.model.TournamentRecord
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Entrada para añadir una foto al resultado: cámara o galería.
@Composable
fun ResultPhotoPrompt(
    record: TournamentRecord,
    modifier: Modifier = androidx.compose.ui.Modifier,
    tagPrefix: String = "standings"
) {
    val context = LocalContext.current
    val colors = OnePadelTheme.colors
    val scope = rememberCoroutineScope()
    // Drives the sheet at the end of this function: null means no sheet, and a value means the
    // sheet shows that photo.
    val picked = remember { mutableStateOf<PickedResultPhoto?>(null) }
    // present sets this while a decode runs, and both buttons read it, so they stay disabled until
    // the decode finishes.
    val isPreparing = remember { mutableStateOf(false) }
    // Checked once and remembered; with no camera feature, the camera button is never enabled.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // Every capture reuses this one file, so each new camera photo overwrites the previous one;
    // mkdirs creates the directory on first use.
    val file = remember {
        val dir = File(context.cacheDir, "tournament_share").apply { mkdirs() }
        File(dir, "foto-camara.jpg")
    }

    // TakePicture writes into the URI given at launch; ok is true once the file holds the photo,
    // which is then read back through a plain file Uri.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) present(scope, isPreparing, context, picked, Uri.fromFile(file))
    }
    // The picker returns null when the user backs out, and in that case nothing happens.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) present(scope, isPreparing, context, picked, uri)
    }

    OnePadelCard(
        modifier = modifier.testTag("$tagPrefix.photoPrompt"),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            @Composable
            fun promptIcon() {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(
                            colors.actions.selection.copy(alpha = 0.14f),
                            RoundedCornerShape(14.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.PhotoCamera,
                        contentDescription = null,
                        tint = colors.actions.selection
                    )
                }
            }

            @Composable
            fun promptText(modifier: Modifier = Modifier) {
                Text(
                    text = stringResource(R.string.result_photo_prompt),
                    modifier = modifier,
                    color = colors.content.primary,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                )
            }

            @Composable
            fun cameraButton(modifier: Modifier = Modifier) {
                // The camera app receives a FileProvider content URI, because another app has to
                // write into this app's cache; getUriForFile throws if no provider configuration
                // covers the file's directory.
                OnePadelSecondaryButton(
                    text = stringResource(R.string.result_photo_camera),
                    onClick = {
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.tournament.fileprovider",
                            file
                        )
                        takePicture.launch(uri)
                    },
                    modifier = modifier
                        .testTag("$tagPrefix.photoCamera"),
                    enabled = hasCamera && !isPreparing.value
                )
            }

            @Composable
            fun galleryButton(modifier: Modifier = Modifier) {
                OnePadelSecondaryButton(
                    text = stringResource(R.string.result_photo_gallery),
                    onClick = {
                        pickMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    modifier = modifier
                        .testTag("$tagPrefix.photoGallery"),
                    enabled = !isPreparing.value
                )
            }

            // With large accessibility text, the icon, text and buttons stack in columns;
            // otherwise two rows are used, and weight(1f) splits the width equally between text
            // and icon space and between the two buttons.
            if (isAccessibilityTextSize()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    promptIcon()
                    promptText()
                }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    cameraButton()
                    galleryButton()
                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    promptIcon()
                    promptText(modifier = Modifier.weight(1f))
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    cameraButton(modifier = Modifier.weight(1f))
                    galleryButton(modifier = Modifier.weight(1f))
                }
            }
        }
    }

    // Rendered outside the card, so the sheet appears on top of the prompt until onDismiss clears
    // picked.
    picked.value?.let { photo ->
        ResultPhotoSheet(
            record = record,
            photo = photo.image,
            onDismiss = { picked.value = null }
        )
    }
}

// Abre la hoja de resultado sin imagen previa.
@Composable
fun ResultPhotoShareButton(
    record: TournamentRecord,
    content: @Composable (onClick: () -> Unit) -> Unit
) {
    val picking = remember { mutableStateOf(false) }
    // The caller decides what triggers the sheet: it receives a callback that only flips picking
    // to true.
    content { picking.value = true }
    if (picking.value) {
        ResultPhotoSheet(
            record = record,
            photo = null,
            onDismiss = { picking.value = false }
        )
    }
}

private fun present(
    scope: CoroutineScope,
    isPreparing: MutableState<Boolean>,
    context: Context,
    picked: MutableState<PickedResultPhoto?>,
    uri: Uri
) {
    // Raised before the coroutine starts so the buttons disable at once. It is lowered after
    // decoding even when the result is null, so a failed decode just re-enables the buttons and no
    // sheet appears.
    isPreparing.value = true
    scope.launch {
        // Decode + EXIF en IO: jamás bloquear el hilo de UI con la foto.
        val image = withContext(Dispatchers.IO) {
            context.decodePrepared(uri, maxDimension = ResultPhotoComposer.MAX_PHOTO_DIMENSION)
        }
        isPreparing.value = false
        image?.let { picked.value = PickedResultPhoto(it) }
    }
}

/**
 * Any exception while reading, decoding or transforming yields null, and so does a URI that can't
 * be opened.
 */
internal fun Context.decodePrepared(uri: Uri, maxDimension: Int): ImageBitmap? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Reads only the image size, with no pixel allocation; this stream is used up, so each later
    // step opens the URI again.
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Doubles the power-of-two sample while halving again would still leave the longest side at or
    // above maxDimension. For example, 4000x3000 with maxDimension 1000 gives 2000 (sample 2),
    // then 1000 (sample 4), then 500 stops it, so sample is 4 and the decode is about 1000x750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDimension) sample *= 2

    // A second fresh stream decodes the pixels at that sample; a stream that can't be opened or a
    // failed decode returns null from the whole function.
    val bitmap = contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null

    // A third stream reads the EXIF orientation. Only the three plain rotations are mapped;
    // mirrored values, a missing tag or an unopenable stream all mean no rotation.
    val rotation = contentResolver.openInputStream(uri)?.use {
        when (ExifInterface(it).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    } ?: 0f
    // Capped at 1 so small images are never enlarged. Sampling can leave the longest side above
    // maxDimension, for example 1200 px with a limit of 1000 gives scale 0.833 and ends at 1000.
    val scale = minOf(1f, maxDimension.toFloat() / maxOf(bitmap.width, bitmap.height))
    // Scales first and then rotates, so a 90 or 270 degree turn swaps the final width and height;
    // createBitmap places the rotated result within its new bounds.
    val matrix = Matrix().apply {
        postScale(scale, scale)
        postRotate(rotation)
    }
    // When neither rotation nor scaling is needed, the sampled bitmap is used as it is; otherwise
    // a filtered copy is made.
    val normalized = if (rotation == 0f && scale == 1f) bitmap else Bitmap.createBitmap(
        bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
    )
    normalized.asImageBitmap()
} catch (_: Exception) {
    null
}
