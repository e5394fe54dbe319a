/*
 * Holds a numbered round's matches, duration and optional timestamps.
 */
package com.tellarex.engine

data class Round(
    val id: String = newIdentifier(),
    val number: Int,
    val matches: List<Match>,
    val durationSeconds: Int,
    val startEpochMillis: Long? = null,
    val endEpochMillis: Long? = null,
) {
    /**
     * Empty rounds count as unscored.
     */
    val isScored: Boolean
        get() = matches.isNotEmpty() && matches.all { it.scoresPair1 != null && it.scoresPair2 != null }
}
