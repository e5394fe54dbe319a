package com.tellarex.engine

/**
 * A per-player comparison scheme for the standings tiebreak; rawValue
 * identifiers are the persisted wire format.
 */
enum class StandingsCriterion(val rawValue: String) {
    POINTS("points"),
    WINS("wins"),
    DIFF("diff");

    /**
     * id is rawValue, so changing a rawValue also changes the persisted identifier.
     */
    val id: String get() = rawValue

    /** Higher is better for every criterion. */
    fun value(standing: Standing): Int = when (this) {
        POINTS -> standing.totalPoints
        WINS -> standing.matchesWon
        DIFF -> standing.pointDiff
    }

    companion object {
        /**
         * An unknown string gives null instead of throwing.
         */
        fun fromRawValue(raw: String): StandingsCriterion? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
