/*
 * Holds one request and an accept flag, then hands both to the model's respond call when invoked.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class RespondToRequest(
    private val request: OpenRetaPublishModel.Request,
    private val accept: Boolean,
) {
    suspend operator fun invoke(model: OpenRetaPublishModel) { model.respond(request, accept) }
}
