/*
 * Pairs a hashed contact value with whether it was an email or phone.
 */
package com.tellarex.core.friends

data class OnePadelContactIdentifier(val kind: Kind, val hash: String) {
    enum class Kind { EMAIL, PHONE }
}
