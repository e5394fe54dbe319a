package com.tellarex.core.friends

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OnePadelDirectoryMatch
import com.tellarex.core.backend.OnePadelFacebookFriendsOutcome
import com.tellarex.core.backend.OnePadelFriendsSettings

/** Backend calls for discoverability, contact matching and Facebook friends. */
interface OnePadelFriendsDirectory {
    /**
     * Sets the signed-in user's discoverability on the backend.
     */
    suspend fun setDiscoverable(enabled: Boolean)
    /**
     * Callers pass hashes only, so raw contact values never reach this call.
     */
    suspend fun matchContactHashes(hashes: List<String>): List<OnePadelDirectoryMatch>
    /** The signed-in user's own friends settings. */
    @Throws(AuthServiceError.InvalidResponse::class)
    suspend fun friendsSettings(): OnePadelFriendsSettings
    suspend fun facebookFriends(accessToken: String): OnePadelFacebookFriendsOutcome
    /** Removes the stored Facebook link. */
    suspend fun forgetFacebook()
}
