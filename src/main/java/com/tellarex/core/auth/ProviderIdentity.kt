package com.tellarex.core.auth

import com.tellarex.core.backend.string
import com.tellarex.core.backend.urlOrNull
import kotlinx.serialization.json.JsonObject

/**
 * The name and avatar taken from the `user_metadata` Supabase stores after a social sign-in.
 */
data class ProviderIdentity(val name: String? = null, val avatarUrl: String? = null) {

    companion object {

        fun from(metadata: JsonObject?): ProviderIdentity {

            // Null metadata yields an identity with both fields null.
            metadata ?: return ProviderIdentity()

            // Keys are tried in order; the first usable value wins.
            val name = listOf("full_name", "name", "preferred_username")
                .firstNotNullOfOrNull { key ->

                    metadata.string(key)?.takeIf { it.isNotBlank() }
                }

            // A value that urlOrNull rejects falls through to the next key. If no key is usable,
            // avatarUrl stays null.
            val avatarUrl = listOf("avatar_url", "picture")
                .firstNotNullOfOrNull { key ->

                    metadata.string(key)?.urlOrNull()
                }

            return ProviderIdentity(name, avatarUrl)
        }
    }
}
