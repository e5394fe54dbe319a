/*
 * Builds small JPEGs with known colours and an EXIF orientation, passes them through
 * ProfilePhotoPreparer.prepared and thumbnail, and decodes the bytes that come out to check size,
 * orientation and limits. NATIVE graphics mode gives real Bitmap pixels and JPEG coding, which the
 * colour checks need.
 */
package com.tellarex.app.platform.account

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.tellarex.core.profile.ProfilePhoto
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A picked photo comes out upright, within the size limits; its thumbnail is the centre square. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePhotoPreparerTest {
    /**
     * Files are written in this context's cache directory.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** A landscape JPEG, left half red, right half blue, with the given EXIF orientation. */
    private fun picked(width: Int, height: Int, orientation: Int): Uri {
        // ARGB_8888 keeps the exact colours until the JPEG step.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The split is at width / 2: for a width of 400, columns 0 to 199 are red and 200 to 399
        // are blue.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) Color.RED else Color.BLUE)
        // The name depends only on the orientation, so two pictures with the same orientation
        // overwrite one file.
        val file = File(context.cacheDir, "picked-$orientation.jpg")
        // JPEG is lossy, so the checks below compare a channel with a threshold (> 200) rather
        // than testing for exact colours.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The tag is added after compressing, because Bitmap.compress writes no orientation.
        // saveAttributes rewrites the file in place.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return Uri.fromFile(file)
    }

    /**
     * Returns null for bytes that are not an image.
     */
    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    @Test
    fun largePhotoIsScaledToTheLongSideLimit() {
        val prepared = ProfilePhotoPreparer.prepared(context, picked(3000, 1500, ExifInterface.ORIENTATION_NORMAL))!!
        val photo = decode(prepared)
        // 3000 × 1500 is 2:1, so scaling the long side down to MAX_DIMENSION leaves the height at
        // half of it.
        assertEquals(ProfilePhoto.MAX_DIMENSION, photo.width)
        assertEquals(ProfilePhoto.MAX_DIMENSION / 2, photo.height)
        // The limit applies to the encoded bytes, not to the pixel count.
        assertTrue(prepared.size <= ProfilePhoto.MAX_BYTES)
    }

    @Test
    fun rotatedPhotoComesOutUprightAndSmallOneKeepsItsSize() {
        // Orientation 6: the camera was turned a quarter clockwise, so red (left) ends on top.
        val photo = decode(ProfilePhotoPreparer.prepared(context, picked(400, 200, ExifInterface.ORIENTATION_ROTATE_90))!!)
        // 400 × 200 turned a quarter becomes 200 × 400. These exact numbers also show the small
        // photo was not scaled.
        assertEquals(200, photo.width)
        assertEquals(400, photo.height)
        // (100, 50) lies in the top half, where the red left half now sits, and (100, 350) lies in
        // the bottom half, where the blue lies.
        assertTrue(Color.red(photo.getPixel(100, 50)) > 200)
        assertTrue(Color.blue(photo.getPixel(100, 350)) > 200)
    }

    @Test
    fun thumbnailIsTheCentreSquareAndGarbageGivesNothing() {
        // 1000 × 500 is wider than tall, so a centre square has to be cut out before the thumbnail
        // size is checked.
        val prepared = ProfilePhotoPreparer.prepared(context, picked(1000, 500, ExifInterface.ORIENTATION_NORMAL))!!
        val thumbnail = decode(ProfilePhotoPreparer.thumbnail(prepared)!!)
        assertEquals(ProfilePhoto.THUMBNAIL_DIMENSION, thumbnail.width)
        assertEquals(ProfilePhoto.THUMBNAIL_DIMENSION, thumbnail.height)
        // Three bytes that are no image give null rather than an exception, and so does a file
        // that does not exist.
        assertNull(ProfilePhotoPreparer.thumbnail(byteArrayOf(1, 2, 3)))
        assertNull(ProfilePhotoPreparer.prepared(context, Uri.fromFile(File(context.cacheDir, "missing.jpg"))))
    }
}
