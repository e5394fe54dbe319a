/*
 * Saves the model, then loads its requests, suspending on each call in turn.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class SaveAndLoadRequests {

    suspend operator fun invoke(model: OpenRetaPublishModel) {

        model.save()

        model.loadRequests()

    }
}
