/*
 * Turns result reader states into their tournament record lists; each collect re-collects the
 * source through RecordsFlowCollector, one list per state.
 */
package com.tellarex.app

import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelResultReader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordsFlow(
    private val source: Flow<OnePadelResultReader.State>,
) : Flow<List<TournamentRecord>> {
    override suspend fun collect(collector: FlowCollector<List<TournamentRecord>>) {
        source.collect(RecordsFlowCollector(collector))
    }
}
