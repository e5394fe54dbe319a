/*
 * Saves the model, then reloads requests; if save throws, the reload is skipped.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class SaveThenLoadRequests {
    suspend operator fun invoke(model: OpenRetaPublishModel) {
        model.save()
        model.loadRequests()
    }
}
