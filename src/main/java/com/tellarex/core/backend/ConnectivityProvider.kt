package com.tellarex.core.backend

import kotlinx.coroutines.flow.StateFlow

/**
 * Connectivity state as a single boolean flow.
 */
interface ConnectivityProvider {
    /**
     * Exposed as a StateFlow, so the current value is readable at once and collectors get the
     * latest state first.
     */
    val isConnected: StateFlow<Boolean>
}
