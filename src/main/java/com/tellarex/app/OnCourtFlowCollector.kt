/*
 * Forwards one boolean per organizer state, in order: whether its current master page is on court.
 */
package com.tellarex.app

import com.tellarex.core.organizer.OrganizerState
import kotlinx.coroutines.flow.FlowCollector

class OnCourtFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<OrganizerState> {
    override suspend fun emit(value: OrganizerState) {
        downstream.emit(value.currentMasterPage.isOnCourt())
    }
}
