/*
 * Two pair sides of a court, each tied to a raw string value.
 */
package com.tellarex.engine

enum class CourtSide(val rawValue: String) {
    PAIR1("pair1"),
    PAIR2("pair2");

    companion object {
        /**
         * Null when no side's raw value matches exactly.
         */
        fun fromRawValue(raw: String): CourtSide? = entries.find { it.rawValue == raw }
    }
}
