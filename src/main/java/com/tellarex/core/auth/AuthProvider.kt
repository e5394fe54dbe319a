/*
 * Maps each provider to its wire string and back, and builds a display label from that string.
 */
package com.tellarex.core.auth

/**
 * Supported authentication providers, identified by their [rawValue].
 */
public enum class AuthProvider(public val rawValue: String) {
    APPLE("apple"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
    MANUAL("manual"),
    ;

    /**
     * The first letter is capitalized, so "google" becomes "Google".
     */
    public val displayName: String
        get() = rawValue.replaceFirstChar { it.uppercaseChar() }

    public companion object {
        /**
         * Returns null for null or for any unmatched string; matching is case-sensitive.
         */
        public fun fromRawValue(raw: String?): AuthProvider? = entries.firstOrNull { it.rawValue == raw }
    }
}
