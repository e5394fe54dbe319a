package com.tellarex.app

import com.tellarex.app.platform.live.LiveFollowAutopilot

/**
 * Stops the live-following autopilot whenever the bound account changes, so a loop for the previous user
 * doesn't keep running against the new one. Never returns; launch once in a long-lived scope.
 */
internal suspend fun AppContainer.stopAutopilotOnAccountChange(autopilot: LiveFollowAutopilot) {
    // Suspends for as long as accountChanges keeps emitting; cancel the scope to stop reacting.
    authStore.accountChanges.collect(LiveAutopilotStopCollector(autopilot))
}
