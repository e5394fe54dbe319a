package com.tellarex.app

import com.tellarex.engine.Player
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the upstream flow to player lists through PlayerListCollector.
class PlayerListFlow(
    private val flow: Flow<*>,
) : Flow<List<Player>> {
    /**
     * Each collect re-collects upstream through a fresh PlayerListCollector that wraps this
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<List<Player>>) {
        flow.collect(PlayerListCollector(collector))
    }
}
