/*
 * Waits afterMillis, then asks the coordinator for an immediate resync.
 */
package com.tellarex.core.live

import kotlinx.coroutines.delay

private suspend fun resyncAfter(
    coordinator: LiveTimerCoordinator,
    afterMillis: Long,
) {
    // A zero or negative value skips the wait, so the resync is requested at once.
    if (afterMillis > 0) delay(afterMillis)
    coordinator.scheduleResync(0L)
}
