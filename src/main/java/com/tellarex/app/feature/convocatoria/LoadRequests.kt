/*
 * Wraps one suspend call that has the model load its requests.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class LoadRequests {
    suspend operator fun invoke(model: OpenRetaPublishModel) { model.loadRequests() }
}
