package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Forwards the publish model's state, or a single null when there is no publish model.
suspend fun FlowCollector<OpenRetaPublishModel.State?>.emitPublishState(model: OpenRetaPublishModel?) {
  // With no model, one null is emitted and collection completes; otherwise it lasts as long as
  // model.state.
  emitAll(model?.state ?: flowOf(null))
}
