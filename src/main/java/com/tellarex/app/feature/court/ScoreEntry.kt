/*
 * Stores one match's pair names and raw score texts, plus an optional winner. Values are parsed
 * from the text on every read, and completeness and ties are derived from them. An unparsable text
 * counts the same as an empty one.
 */
package com.tellarex.app.feature.court

import androidx.compose.runtime.Stable

import com.tellarex.engine.CourtSide

@Stable
data class ScoreEntry(
    val id: String,
    val pair1: String,
    val pair2: String,
    val text1: String = "",
    val text2: String = "",
    val winner: CourtSide? = null,
) {
    val value1: Int? get() = parse(text1)
    val value2: Int? get() = parse(text2)

    val isComplete: Boolean get() = value1 != null && value2 != null

    /**
     * Requires a parsed value, so two empty sides are not a tie.
     */
    val isTied: Boolean get() = value1 != null && value1 == value2

    fun text(isPair1: Boolean): String = if (isPair1) text1 else text2

    companion object {
        fun parse(text: String): Int? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            // For example "-3" and "1.5" give null. Values too large for Int also give null
            // through toIntOrNull.
            if (!trimmed.all { it.isDigit() }) return null // jamais de negatif, jamais de decimale.
            return trimmed.toIntOrNull()?.takeIf { it >= 0 }
        }

        /**
         * A null score becomes empty text, so that side reads as unfilled.
         */
        fun of(id: String, pair1: String, pair2: String, score1: Int?, score2: Int?, winner: CourtSide? = null) =
            ScoreEntry(
                id = id,
                pair1 = pair1,
                pair2 = pair2,
                text1 = score1?.toString().orEmpty(),
                text2 = score2?.toString().orEmpty(),
                winner = winner,
            )
    }
}
