/*
 * Emits each organizer state's player list downstream, one per state, suspending until the
 * downstream collector has handled it.
 */
package com.tellarex.app

import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.Player
import kotlinx.coroutines.flow.FlowCollector

class PlayersFlowCollector(
    private val downstream: FlowCollector<List<Player>>,
) : FlowCollector<OrganizerState> {
    override suspend fun emit(value: OrganizerState) {
        downstream.emit(value.players)
    }
}
