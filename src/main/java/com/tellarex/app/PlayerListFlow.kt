package com.tellarex.app

import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.Player
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the organizer states to player lists through PlayersFlowCollector.
class PlayerListFlow(
    private val flow: Flow<OrganizerState>,
) : Flow<List<Player>> {
    /**
     * Each collect re-collects upstream through a fresh PlayersFlowCollector that wraps this
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<List<Player>>) {
        flow.collect(PlayersFlowCollector(collector))
    }
}
