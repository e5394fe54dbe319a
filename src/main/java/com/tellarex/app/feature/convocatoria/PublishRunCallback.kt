/*
 * Adapts publishRun into a function that takes a suspend action over OpenRetaPublishModel; invoke
 * hands the action on and does not run it itself.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class PublishRunCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : (suspend (OpenRetaPublishModel) -> Unit) -> Unit {
    override fun invoke(action: suspend (OpenRetaPublishModel) -> Unit) = viewModel.publishRun(action)
}
