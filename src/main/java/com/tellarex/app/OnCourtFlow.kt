/*
 * Maps each organizer state from the source to one boolean: whether its current master page is on
 * court.
 */
package com.tellarex.app

import com.tellarex.core.organizer.OrganizerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnCourtFlow(
    private val source: Flow<OrganizerState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(OnCourtFlowCollector(collector))
    }
}
