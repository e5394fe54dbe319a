/*
 * Builds a model with player photos filled in from the composer's current model, fetching each
 * person's photo through loadOnePadelPhoto with the held context.
 */
package com.tellarex.app.feature.tournament

import android.content.Context

import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.loadOnePadelPhoto
import com.tellarex.core.people.OnePadelPerson

import kotlinx.coroutines.CoroutineScope

private class ResultPhotosLoader(
    private val context: Context,
    private val composer: ResultPhotoComposer,
    private val faces: OnePadelFaces,
    private val people: List<OnePadelPerson>,
) {
    /**
     * The new model is returned, not written back into the composer, so the caller must apply it.
     */
    suspend operator fun invoke(scope: CoroutineScope): ResultPhotoModel =
        composer.model.loadingPhotos(faces, people) { person ->
            loadOnePadelPhoto(context, person)
        }
}
