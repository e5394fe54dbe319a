package com.tellarex.core.profile

/** Preferred court side with its raw value. */
enum class PadelPosition(val rawValue: String) {
    LEFT("left"),
    RIGHT("right");

    companion object {
        /**
         * Null or unknown values give null. Matching is case-sensitive, so "Left" does not match.
         */
        fun fromRawValue(raw: String?): PadelPosition? = entries.firstOrNull { it.rawValue == raw }
    }
}
