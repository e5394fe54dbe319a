/*
 * Saves the given bitmap to the gallery as a PNG named after the tournament record's id, and
 * returns saveToGallery's Boolean result.
 */
package com.tellarex.app.feature.tournament

import android.content.Context
import android.graphics.Bitmap

import com.tellarex.core.model.TournamentRecord

import kotlinx.coroutines.CoroutineScope

private class SaveResultImage(
    private val context: Context,
    private val image: Bitmap,
    private val record: TournamentRecord,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        saveToGallery(context, image, "OnePadel-${record.id}.png")
}
