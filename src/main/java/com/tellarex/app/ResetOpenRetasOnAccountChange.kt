package com.tellarex.app

import com.tellarex.core.series.OpenRetasModel

/**
 * Resets the open-retas model whenever the bound account changes, so another user's state is not shown.
 * Never returns; launch once in a long-lived scope.
 */
internal suspend fun AppContainer.resetOpenRetasOnAccountChange(model: OpenRetasModel) {
    // Each call adds another collector, so launching twice resets the model twice per change.
    authStore.accountChanges.collect(OpenRetasResetCollector(model))
}
