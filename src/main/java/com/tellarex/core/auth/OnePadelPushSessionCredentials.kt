package com.tellarex.core.auth

/**
 * Backend session needed to attach a push registration device.
 *
 * [toString] is redacted — never print the tokens.
 */
data class OnePadelPushSessionCredentials(
    val accessToken: String,
    val refreshToken: String?,
) {
    override fun toString(): String = "OnePadelPushSessionCredentials(…)"
}
