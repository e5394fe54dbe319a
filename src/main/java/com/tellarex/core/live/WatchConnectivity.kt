/*
 * Requests an immediate resync when connectivity comes back while the coordinator is marked dirty.
 */
package com.tellarex.core.live

import kotlinx.coroutines.flow.drop

private suspend fun watchConnectivity(coordinator: LiveTimerCoordinator) {
    // drop(1) skips the first emitted value, and a null connectivity or isConnected ends the
    // function at once without collecting.
    coordinator.connectivity?.isConnected?.drop(1)?.collect { connected ->
        if (connected && coordinator.dirty) coordinator.scheduleResync(0L)
    }
}
