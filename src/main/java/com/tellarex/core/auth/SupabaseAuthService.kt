package com.tellarex.core.auth

import kotlin.Pair
import kotlin.to

/**
 * The OAuth/PKCE query items an authorize URL carries, in order.
 */
internal fun authorizeQuery(
    provider: AuthProvider,
    redirectTo: String,
    codeChallenge: String,
    asksFacebookFriends: Boolean = true,
): List<Pair<String, String>> {
    // Items are added in this order and the URL keeps it; only Facebook, when asked, gets a scopes
    // item.
    return buildList {
        add("provider" to provider.rawValue)
        add("redirect_to" to redirectTo)
        add("code_challenge" to codeChallenge)
        add("code_challenge_method" to "s256")
        // Facebook-only: asks for the `user_friends` grant.
        if (provider == AuthProvider.FACEBOOK && asksFacebookFriends) {
            add("scopes" to "user_friends")
        }
    }
}
