/*
 * Invoking it suspends until the given model's save call returns.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class SaveModelSecond {
    suspend operator fun invoke(model: OpenRetaPublishModel) { model.save() }
}
