package com.tellarex.core.profile

import com.tellarex.core.auth.AuthProvider

/**
 * Server handshakes for the provider-photo choice and the photo tombstone.
 */
interface OnePadelProviderPhotoClient {
    /**
     * Adopts a linked provider's avatar server-side.
     *
     * With [onlyIfUnchosen] the server adopts only when no photo choice has
     * been made yet.
     */
    suspend fun useProviderPhoto(
        provider: AuthProvider,
        onlyIfUnchosen: Boolean,
    ): String

    /**
     * Flips the photo tombstone: true removes the photo, false is the inverse.
     */
    suspend fun setPhotoRemoved(removed: Boolean)
}
