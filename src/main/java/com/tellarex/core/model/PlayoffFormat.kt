package com.tellarex.core.model

enum class PlayoffFormat(val rawValue: String) {
    /** Final only: 2 teams. */
    FINAL_ONLY("finalOnly"),

    /** Starts at the semi-final: 4 teams. */
    SEMI_FINAL("semiFinal"),

    /** Starts at the quarter-final: 8 teams. */
    QUARTER_FINAL("quarterFinal");

    /** Number of playoff teams (pairs) this format uses. */
    val teamCount: Int get() = when (this) {
        FINAL_ONLY -> 2
        SEMI_FINAL -> 4
        QUARTER_FINAL -> 8
    }

    /** The round stage this format's bracket starts at. */
    val firstRound: PlayoffRoundStage get() = when (this) {
        FINAL_ONLY -> PlayoffRoundStage.FINAL
        SEMI_FINAL -> PlayoffRoundStage.SEMIFINAL
        QUARTER_FINAL -> PlayoffRoundStage.QUARTERFINAL
    }

    companion object {
        /** Finds an enum value from a raw string. */
        fun fromRawValue(raw: String): PlayoffFormat? = entries.find { it.rawValue == raw }

        /** The formats whose team count fits the given player count. */
        fun availableFormats(forPlayerCount: Int): List<PlayoffFormat> {
            // Two players make one pair. For example, 13 players give 6 pairs and a best of 4, so
            // FINAL_ONLY and SEMI_FINAL fit. Under 4 players nothing fits.
            val best = highestPowerOfTwo(forPlayerCount / 2)
            return entries.filter { it.teamCount <= best }
        }

        /** How many teams actually take part in a format for this many players. */
        fun teamCount(format: PlayoffFormat, playerCount: Int): Int {
            val best = highestPowerOfTwo(playerCount / 2)
            // Never below 2. For example, QUARTER_FINAL with 6 players gives 2.
            return minOf(format.teamCount, maxOf(2, best))
        }

        /**
         * Returns 1 for anything below 2, including zero and negatives.
         */
        private fun highestPowerOfTwo(upTo: Int): Int {
            var p = 1
            while (p * 2 <= upTo) p *= 2
            return p
        }
    }
}
