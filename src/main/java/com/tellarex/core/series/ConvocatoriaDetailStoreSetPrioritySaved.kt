package com.tellarex.core.series

import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage

/**
 * Toggles the priority-queue flag of a series and returns the stored value.
 * ``FeatureNotDeployed`` maps to a user-facing backend error.
 */
internal suspend fun ConvocatoriaDetailStore.setPrioritySaved(seriesId: String, enabled: Boolean): Boolean? {
    try {
        return client.setSeriesPriority(seriesId, enabled)
    } catch (error: SocialSyncError.FeatureNotDeployed) {
        // A backend without the priority feature surfaces as PRIORITY_NOT_DEPLOYED; any other
        // error from setSeriesPriority propagates as thrown.
        throw ConvocatoriaException(
            ConvocatoriaError.Backend(UserFacingMessage(UserFacingError.PRIORITY_NOT_DEPLOYED)),
        )
    }
}
