package com.tellarex.app.ui.components

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Last decoded "your photo" avatar, so the bitmap is produced once rather than per call site.
 * Keyed on the source array's identity.
 */
internal object OwnPhotoCache {
    /**
     * Holds one entry only: each decode replaces the previous one, and an equal but distinct array
     * is a miss.
     */
    private var cachedBytes: ByteArray? = null
    private var cachedBitmap: ImageBitmap? = null

    /** The last decoded bitmap, but only if it was decoded from exactly [source]; otherwise null. */
    fun cached(source: Any?): ImageBitmap? =
        if (source is ByteArray && source === cachedBytes) cachedBitmap else null

    /** Decode [data] off the main thread and remember it. */
    suspend fun decode(data: ByteArray): ImageBitmap? {
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
        }
        // Stored even when decoding fails, so [cached] then returns null for this same array
        // instead of an older bitmap.
        cachedBytes = data
        cachedBitmap = bitmap
        return bitmap
    }
}
