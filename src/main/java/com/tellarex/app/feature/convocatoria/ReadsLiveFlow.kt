/*
 * Exposes the facts' readsLive flag as a Boolean flow by wrapping each downstream collector in
 * ReadsLiveMapCollector, so every facts update yields one value.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.ConvocatoriaDetailFacts
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projects each [ConvocatoriaDetailFacts] update to its `readsLive` flag.
 */
class ReadsLiveFlow(
    private val source: Flow<ConvocatoriaDetailFacts>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ReadsLiveMapCollector(collector))
    }
}
