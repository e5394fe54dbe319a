package com.tellarex.app.platform.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.tellarex.core.profile.ProfilePhoto
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Turns a picked picture into the profile photo that is stored and published: upright, at most
 * [ProfilePhoto.MAX_DIMENSION] on its long side and a JPEG of at most [ProfilePhoto.MAX_BYTES];
 * and renders the square cloud thumbnail of a prepared photo.
 */
object ProfilePhotoPreparer {

    /** JPEG qualities tried in turn until the photo fits [ProfilePhoto.MAX_BYTES]. */
    private val QUALITIES = listOf(90, 80, 70, 60, 50)

    /** The photo at [uri], prepared; null when it can't be read or decoded. */
    fun prepared(context: Context, uri: Uri): ByteArray? {
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return null
        return prepared(bytes)
    }

    /** [bytes] of any decodable picture, prepared; null when they don't decode. */
    private fun prepared(bytes: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Decoded at the largest power-of-two reduction that still covers the target size.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ProfilePhoto.MAX_DIMENSION) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val scale = min(1f, ProfilePhoto.MAX_DIMENSION.toFloat() / max(decoded.width, decoded.height))
        val matrix = orientation(bytes).apply { postScale(scale, scale) }
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        var jpeg = ByteArray(0)
        for (quality in QUALITIES) {
            jpeg = upright.jpeg(quality)
            if (jpeg.size <= ProfilePhoto.MAX_BYTES) break
        }
        return jpeg
    }

    /**
     * The avatar thumbnail of a prepared photo: its centre square at
     * [ProfilePhoto.THUMBNAIL_DIMENSION] pixels; null when [data] doesn't decode.
     */
    fun thumbnail(data: ByteArray): ByteArray? {
        val photo = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        val side = min(photo.width, photo.height)
        val square = Bitmap.createBitmap(photo, (photo.width - side) / 2, (photo.height - side) / 2, side, side)
        val edge = min(side, ProfilePhoto.THUMBNAIL_DIMENSION)
        return Bitmap.createScaledBitmap(square, edge, edge, true).jpeg(ProfilePhoto.THUMBNAIL_QUALITY)
    }

    /** The rotation and mirroring the EXIF orientation of [bytes] asks for. */
    private fun orientation(bytes: ByteArray): Matrix {
        val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
        return Matrix().apply {
            if (exif == null) return@apply
            if (exif.isFlipped) postScale(-1f, 1f)
            postRotate(exif.rotationDegrees.toFloat())
        }
    }

    private fun Bitmap.jpeg(quality: Int): ByteArray =
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
}
