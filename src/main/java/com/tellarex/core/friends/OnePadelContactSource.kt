package com.tellarex.core.friends

/** Where a contact's hash came from. */
enum class OnePadelContactSource(val rawValue: String) {
    /**
     * rawValue is set per case and does not follow the enum name.
     */
    PHONE("phone"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
}
