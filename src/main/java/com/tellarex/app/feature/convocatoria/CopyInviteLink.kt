package com.tellarex.app.feature.convocatoria

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/**
 * Puts the convocatoria link on the clipboard from a suspending click handler.
 */
internal suspend fun copyInviteLink(clipboard: Clipboard, subject: String, link: String) {
    // The subject is only the clip's label; the link alone is the copied text.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(subject, link)))
}
