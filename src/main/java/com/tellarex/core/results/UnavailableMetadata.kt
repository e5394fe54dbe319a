/*
 * Pairs each enum entry with a raw string key and maps such a key back to its entry.
 */
package com.tellarex.core.results

enum class UnavailableMetadata(
    val rawValue: String,
) {
    SCORE_UNIT("scoreUnit"),
    ROUND_DURATION("roundDuration"),
    PLAYOFF_PAIRING_STRATEGY("playoffPairingStrategy"),
    PLAYOFF_SEEDING("playoffSeeding"),
    ;

    companion object {
        /**
         * Finds the entry whose key matches exactly, case-sensitively; any unknown string yields
         * null.
         */
        fun fromRawValue(raw: String): UnavailableMetadata? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
