/*
 * Wraps one suspend call that asks the given model to save.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class SaveModel {
    suspend operator fun invoke(model: OpenRetaPublishModel) { model.save() }
}
