/*
 * Lists the two ways to split a ranked group of four into pairs.
 */
package com.tellarex.engine

enum class MexicanoPairingMode(val rawValue: String) {
    RANK1_AND3("rank1and3"),
    RANK1_AND4("rank1and4"),
    ;

    val displayName: String
        get() = when (this) {
            RANK1_AND3 -> "1+3 vs 2+4"
            RANK1_AND4 -> "1+4 vs 2+3"
        }

    companion object {
        /**
         * Returns null for an unknown string.
         */
        fun fromRawValue(raw: String): MexicanoPairingMode? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
