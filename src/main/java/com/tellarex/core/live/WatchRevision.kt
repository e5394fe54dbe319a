/*
 * Rechecks coordinator consistency on each server clock revision emission, skipping the first
 * emitted revision.
 */
package com.tellarex.core.live

import kotlinx.coroutines.flow.drop

private suspend fun watchRevision(coordinator: LiveTimerCoordinator) {
    coordinator.serverClock.revision.drop(1).collect {
        coordinator.checkConsistency()
    }
}
