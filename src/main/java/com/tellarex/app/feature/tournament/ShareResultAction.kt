/*
 * Renders the composer's current result photo and writes it to a PNG file named after the record
 * id. The URI returned by that write is then handed to shareImage along with the title, message
 * and chooser title.
 */
package com.tellarex.app.feature.tournament

import android.content.Context

import androidx.compose.ui.text.TextMeasurer

import com.tellarex.app.ui.shareImage
import com.tellarex.app.ui.writeSharedImage
import com.tellarex.app.ui.theme.OnePadelColors
import com.tellarex.core.model.TournamentRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ShareResultAction(
    private val context: Context,
    private val title: String,
    private val message: String,
    private val chooserTitle: String,
    private val composer: ResultPhotoComposer,
    private val colors: OnePadelColors,
    private val measurer: TextMeasurer,
    private val record: TournamentRecord,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val image = renderResultPhoto(composer, colors, measurer)
        // File writing runs on Dispatchers.IO so the caller's thread is not blocked, while
        // rendering above stays on the caller's context.
        val uri = withContext(Dispatchers.IO) {
            writeSharedImage(context, image, "resultados-${record.id}.png")
        }
        shareImage(context, uri, title, message, chooserTitle)
    }
}
