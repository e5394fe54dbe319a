/*
 * Turns a result reader's state flow into a cold flow of tournament record lists, one list per
 * upstream state.
 */
package com.tellarex.app

import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelResultReader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TournamentRecordsFlow(
    private val flow: Flow<OnePadelResultReader.State>,
) : Flow<List<TournamentRecord>> {
    /**
     * Each collector starts its own upstream collection, and equal lists are re-emitted.
     */
    override suspend fun collect(collector: FlowCollector<List<TournamentRecord>>) {
        // Emits the records of each reader state.
        flow.collect { state -> collector.emit(state.records) }
    }
}
