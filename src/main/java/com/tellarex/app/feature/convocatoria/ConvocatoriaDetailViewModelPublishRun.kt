package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

// Runs the given publish work against the publish model.
suspend fun runPublish(model: OpenRetaPublishModel, block: suspend (OpenRetaPublishModel) -> Unit) {
  // Exceptions and cancellation from block reach the caller unchanged.
  block(model)
}
