/*
 * Identifies each tournament format by a stable raw string, a display name and a short code.
 * fromRawValue maps stored strings back to entries, and isImplemented marks which entries the
 * registry builds with their own class.
 */
package com.tellarex.engine

/** Format identifiers. */
enum class TournamentFormatID(val rawValue: String, val displayName: String, val shortName: String) {
    AMERICANO("americano", "Americano", "AMR"),
    AMERICANO_MEZCLA("americanoMezcla", "Mix Americano", "MXA"),
    CLUB_TEAM_AMERICANO("clubTeamAmericano", "Club Team Americano", "CTA"),
    CLUB_AMERICANO("clubAmericano", "Club Americano", "CLA"),
    MEXICANO("mexicano", "Mexicano", "MEX"),
    MIXICANO("mixicano", "Mixicano", "MXI"),
    CLUB_MEXICANO("clubMexicano", "Club Mexicano", "CLM"),
    SUPER_MEXICANO("superMexicano", "Super Mexicano", "SMX"),
    TEAM_MEXICANO("teamMexicano", "Team Mexicano", "TMX"),
    BEAT_THE_BOX("beatTheBox", "Beat the Box", "BTB"),
    KING_OF_THE_COURT("kingOfTheCourt", "King of the Court", "KOC"),
    QUEUE_KING_OF_COURT("queueKingOfCourt", "King of the Court (Cola)", "KOCQ"),
    ROUND_ROBIN_FIXED("roundRobinFixed", "Round Robin", "RRF"),
    MONRAD("monrad", "Monrad", "MON");

    /**
     * Ten entries answer true; the four club and super variants answer false, and the registry
     * gives them the Americano implementation.
     */
    val isImplemented: Boolean
        get() = when (this) {
            AMERICANO, MEXICANO, MIXICANO, MONRAD, ROUND_ROBIN_FIXED,
            BEAT_THE_BOX, KING_OF_THE_COURT, QUEUE_KING_OF_COURT,
            AMERICANO_MEZCLA, TEAM_MEXICANO -> true
            else -> false
        }

    companion object {
        /**
         * Matches rawValue exactly and case-sensitively, so "Americano" returns null.
         */
        fun fromRawValue(raw: String): TournamentFormatID? = entries.firstOrNull { it.rawValue == raw }
    }
}
