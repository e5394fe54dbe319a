/*
 * Suspends while the coordinator performs its first read and returns when that call finishes.
 */
package com.tellarex.core.live

private suspend fun startFirstRead(coordinator: LiveTimerCoordinator) {
    coordinator.firstRead()
}
