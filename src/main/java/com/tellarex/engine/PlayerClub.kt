/*
 * Maps each club to a stored raw string and a display label.
 */
package com.tellarex.engine

enum class PlayerClub(val rawValue: String) {
    A("a"),
    B("b");

    val displayName: String
        get() = when (this) {
            A -> "Club A"
            B -> "Club B"
        }

    companion object {
        /**
         * Case-sensitive exact match; unknown strings give null.
         */
        fun fromRawValue(raw: String): PlayerClub? = entries.firstOrNull { it.rawValue == raw }
    }
}
