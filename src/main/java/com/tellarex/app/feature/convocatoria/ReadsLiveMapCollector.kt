/*
 * Adapts a Boolean collector to take facts by forwarding only readsLive, passing repeated values
 * on rather than filtering them.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.ConvocatoriaDetailFacts
import kotlinx.coroutines.flow.FlowCollector

class ReadsLiveMapCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<ConvocatoriaDetailFacts> {
    override suspend fun emit(value: ConvocatoriaDetailFacts) {
        collector.emit(value.readsLive)
    }
}
