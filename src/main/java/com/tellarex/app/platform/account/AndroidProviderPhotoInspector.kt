/*
 * Downloads a photo over HTTP on the IO dispatcher, decodes it, shrinks it to 32x32 and hands the
 * pixel array to DefaultInitialAvatar.isDefault for the verdict. A failed download, a non-2xx
 * status, undecodable bytes or any thrown exception all end in null through runCatching and
 * getOrNull, so null means unknown rather than false.
 */
package com.tellarex.app.platform.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.tellarex.core.profile.DefaultInitialAvatar
import com.tellarex.core.profile.ProviderPhotoInspector

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Android [ProviderPhotoInspector]: it downloads the photo, scales it to a 32x32 grid, and
 * hands the pixels to the platform-agnostic [DefaultInitialAvatar] matcher. Any load failure
 * yields `null`.
 */
class AndroidProviderPhotoInspector : ProviderPhotoInspector {

    override suspend fun isDefaultAvatar(url: String): Boolean? = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = download(url) ?: return@runCatching null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                32,
                32,
                true,
            )
            // 32 * 32 = 1024 ARGB ints, filled row by row with a stride of 32.
            val pixels = IntArray(32 * 32)
            scaled.getPixels(
                pixels,
                0,
                32,
                0,
                0,
                32,
                32,
            )
            // createScaledBitmap can return the source itself when it is already 32x32, so the
            // scaled copy is only recycled when it is a distinct bitmap.
            if (scaled !== bitmap) scaled.recycle()
            bitmap.recycle()
            DefaultInitialAvatar.isDefault(pixels, 32, 32)
        }.getOrNull()
    }

    private fun download(url: String): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Any status outside 200..299, such as 404, skips the body read and yields null.
            if (connection.responseCode !in 200..299) {
                null
            } else {
                connection.inputStream.use { it.readBytes() }
            }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
