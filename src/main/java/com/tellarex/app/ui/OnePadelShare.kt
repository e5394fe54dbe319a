/*
 * Shares text or PNG images through the system chooser. writeSharedImage saves a bitmap into the
 * cache and returns a FileProvider content URI, which shareImage then sends with read permission.
 */
package com.tellarex.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

private const val SHARED_DIRECTORY = "tournament_share"

fun Context.shareText(
    text: String,
    subject: String? = null,
    chooserTitle: String? = null,
) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
        putExtra(Intent.EXTRA_TEXT, text)
    }
    startActivity(newTaskUnlessActivity(Intent.createChooser(intent, chooserTitle), this))
}

fun Context.writeSharedImage(
    image: Bitmap,
    fileName: String,
): Uri {
    // mkdirs does nothing if the folder already exists, and an existing file with the same name is
    // overwritten.
    val directory = File(cacheDir, SHARED_DIRECTORY).apply { mkdirs() }
    val file = File(directory, fileName)
    FileOutputStream(file).use { stream ->
        image.compress(Bitmap.CompressFormat.PNG, 100, stream)
    }
    // The authority must match a FileProvider declared by the app, or getUriForFile throws.
    return FileProvider.getUriForFile(this, "$packageName.tournament.fileprovider", file)
}

fun Context.shareImage(
    uri: Uri,
    subject: String,
    message: String,
    chooserTitle: String,
) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, message)
        // ClipData carries the URI so the read grant reaches the app picked in the chooser.
        clipData = ClipData.newRawUri(null, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(newTaskUnlessActivity(Intent.createChooser(intent, chooserTitle), this))
}

/**
 * A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
 */
private fun newTaskUnlessActivity(
    intent: Intent,
    context: Context,
): Intent = when (context) {
    is Activity -> intent
    else -> intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
