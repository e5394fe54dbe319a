package com.tellarex.core.auth

import com.tellarex.core.backend.OnePadelPhoneNumber
import com.tellarex.core.backend.string

/** Reads the phone number from an access token's payload, normalized to E.164. */
object OnePadelAccountPhone {
    fun verifiedPhone(accessToken: String?): String? =
        accessToken
            ?.let(Jwt::payload)
            ?.string("phone")
            ?.takeIf(String::isNotEmpty)
            ?.let(OnePadelPhoneNumber::e164)
}
