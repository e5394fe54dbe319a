/*
 * Rechecks coordinator consistency on every organizer state emission, null included; the emitted
 * value itself is never read.
 */
package com.tellarex.core.live

import com.tellarex.core.organizer.OrganizerState
import kotlinx.coroutines.flow.Flow

private suspend fun watchOrganizerState(
    coordinator: LiveTimerCoordinator,
    states: Flow<OrganizerState?>,
) {
    states.collect { coordinator.checkConsistency() }
}
