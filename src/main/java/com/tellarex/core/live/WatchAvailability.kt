/*
 * Switches the coordinator to local mode each time server clock availability is emitted as false;
 * true and null are ignored.
 */
package com.tellarex.core.live

private suspend fun watchAvailability(coordinator: LiveTimerCoordinator) {
    coordinator.serverClock.isAvailable.collect { available ->
        if (available == false) coordinator.goLocal()
    }
}
