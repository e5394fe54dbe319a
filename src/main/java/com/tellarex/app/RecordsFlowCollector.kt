/*
 * Emits each result reader state's record list downstream in order, passing repeats and empty
 * lists through unfiltered.
 */
package com.tellarex.app

import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelResultReader
import kotlinx.coroutines.flow.FlowCollector

class RecordsFlowCollector(
    private val downstream: FlowCollector<List<TournamentRecord>>,
) : FlowCollector<OnePadelResultReader.State> {
    override suspend fun emit(value: OnePadelResultReader.State) {
        downstream.emit(value.records)
    }
}
