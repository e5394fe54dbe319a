package com.tellarex.app.feature.convocatoria

import android.content.ClipData
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/** Writes [link] to [clipboard] under the label [subject] and arms the "Copied" confirmation. */
private suspend fun copyInviteLink(
    clipboard: Clipboard,
    subject: String,
    link: String,
    copied: MutableState<Boolean>,
) {
    // The confirmation is armed only after the clip entry is set; if setting it throws, it stays
    // off.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(subject, link)))
    copied.value = true
}
