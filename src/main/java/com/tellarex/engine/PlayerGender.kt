/*
 * Maps each gender to a stored raw string and a symbol used as its label.
 */
package com.tellarex.engine

enum class PlayerGender(val rawValue: String) {
    MALE("male"),
    FEMALE("female");

    val displayName: String
        get() = when (this) {
            MALE -> "♂"
            FEMALE -> "♀"
        }

    companion object {
        /**
         * Case-sensitive exact match; unmatched strings give null.
         */
        fun fromRawValue(raw: String): PlayerGender? = entries.firstOrNull { it.rawValue == raw }
    }
}
