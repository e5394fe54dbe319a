package com.tellarex.engine

/**
 * Shared score validation.
 */
object ScoreValidation {
    /** Both scores are present and non-negative integers. */
    fun isComplete(pair1: Int?, pair2: Int?): Boolean =
        pair1 != null && pair2 != null && isNonNegative(pair1) && isNonNegative(pair2)

    /**
     * Zero is a valid score, so a 0–0 result counts as complete; only negatives are rejected.
     */
    fun isNonNegative(value: Int): Boolean = value >= 0

    /** `false` when the level requires an explicit winner but the scores are equal. */
    fun isLevelScoreAllowed(pair1: Int, pair2: Int, requiresExplicitWinner: Boolean): Boolean =
        if (!requiresExplicitWinner) true else pair1 != pair2
}
