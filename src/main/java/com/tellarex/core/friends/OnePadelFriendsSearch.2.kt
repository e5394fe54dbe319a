package com.tellarex.core.friends

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OnePadelDirectoryMatch
import com.tellarex.core.backend.OnePadelFacebookFriendsOutcome
import com.tellarex.core.backend.OnePadelFriendsSettings
import com.tellarex.core.backend.SupabaseFriendsClient

// Adapta el cliente de Supabase a la puerta del buscador de amigos.
fun SupabaseFriendsClient.asDirectory(): OnePadelFriendsDirectory =
    object : OnePadelFriendsDirectory {
        // this@asDirectory is required: unqualified, each call would resolve to the object's own
        // override and recurse forever.
        override suspend fun matchContactHashes(hashes: List<String>): List<OnePadelDirectoryMatch> =
            this@asDirectory.matchContactHashes(hashes)
        override suspend fun facebookFriends(accessToken: String): OnePadelFacebookFriendsOutcome =
            this@asDirectory.facebookFriends(accessToken)
        // Declares the exception for Java callers; Kotlin itself has no checked exceptions.
        @Throws(AuthServiceError.InvalidResponse::class)
        override suspend fun friendsSettings(): OnePadelFriendsSettings = this@asDirectory.friendsSettings()
        override suspend fun setDiscoverable(enabled: Boolean) {
            this@asDirectory.setDiscoverable(enabled)
        }
        override suspend fun forgetFacebook() {
            this@asDirectory.forgetFacebook()
        }
    }
