/*
 * Lists champion-selection rules with string keys; fromRawValue returns null, not DEFAULT, for an
 * unknown key.
 */
package com.tellarex.engine

enum class KOCChampionRule(val rawValue: String) {
    STANDINGS_LEADER("standingsLeader"),
    LAST_COURT_WINNER("lastCourtWinner");

    companion object {
        val DEFAULT: KOCChampionRule = STANDINGS_LEADER

        fun fromRawValue(raw: String): KOCChampionRule? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
