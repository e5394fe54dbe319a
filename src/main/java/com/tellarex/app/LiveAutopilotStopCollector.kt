package com.tellarex.app

import com.tellarex.app.platform.live.LiveFollowAutopilot
import kotlinx.coroutines.flow.FlowCollector

/** Collects account-change user ids and stops the autopilot on each one. */
internal class LiveAutopilotStopCollector(private val autopilot: LiveFollowAutopilot) :
    FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The user id is unused; every emission stops the autopilot, repeats included.
        autopilot.stop()
    }
}
