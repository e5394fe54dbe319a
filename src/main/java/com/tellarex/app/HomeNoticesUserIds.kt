/*
 * Turns an auth-state flow into a user-id flow, emitting one nullable id per state.
 */
package com.tellarex.app

import com.tellarex.core.auth.AuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/** Maps auth states to their user ids. */
internal class HomeNoticesUserIds(private val source: Flow<AuthState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Repeated ids pass through, because map does not drop duplicates.
        source.map { it.userId }.collect(collector)
    }
}
