/*
 * Calls the supplied suspending reader and returns its server timer read, or null, unchanged.
 */
package com.tellarex.core.live

private suspend fun readServerTimer(
    read: suspend () -> LiveTimerCoordinator.ServerTimerRead?,
): LiveTimerCoordinator.ServerTimerRead? = read()
