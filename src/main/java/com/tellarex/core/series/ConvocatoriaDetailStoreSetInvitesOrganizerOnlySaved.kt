package com.tellarex.core.series

import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage

/**
 * Persists the invites-organizer-only gate of a series and returns the stored
 * value. ``FeatureNotDeployed`` maps to a user-facing backend error.
 */
internal suspend fun ConvocatoriaDetailStore.setInvitesOrganizerOnlySaved(seriesId: String, value: Boolean): Boolean? {
    // Only FeatureNotDeployed is turned into a user-facing message; every other failure from the
    // client reaches the caller unchanged.
    try {
        return client.setSeriesInvitesOrganizerOnly(seriesId, value)
    } catch (error: SocialSyncError.FeatureNotDeployed) {
        throw ConvocatoriaException(
            ConvocatoriaError.Backend(UserFacingMessage(UserFacingError.INVITES_SETTING_NOT_DEPLOYED)),
        )
    }
}
