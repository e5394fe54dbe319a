package com.tellarex.core.model

/**
 * Maps stored strings to pairing strategies; fromRawValue returns null for any unmatched string.
 */
enum class PlayoffPairingStrategy(val rawValue: String) {
    TOP_DOWN("topDown"),
    BALANCED("balanced");

    companion object {
        fun fromRawValue(raw: String): PlayoffPairingStrategy? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
