/*
 * Wraps one suspend call that has the model load its series state.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class LoadSeriesState {
    suspend operator fun invoke(model: OpenRetaPublishModel) { model.loadSeriesState() }
}
