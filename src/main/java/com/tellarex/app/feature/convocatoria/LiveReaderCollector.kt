package com.tellarex.app.feature.convocatoria

import kotlinx.coroutines.flow.FlowCollector

internal class LiveReaderCollector(
    private val model: ConvocatoriaDetailViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Starts the live reader while the occurrence reads live, stops it otherwise.
        if (value) {
            // Repeated true values call start again, with no check for a running reader.
            model.liveReader.start(model.route.occurrenceId, model.route.shareToken)
        } else {
            model.liveReader.stop()
        }
    }
}
