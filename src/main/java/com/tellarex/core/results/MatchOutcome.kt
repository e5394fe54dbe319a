/*
 * The possible results of a match: win, loss or tie.
 */
package com.tellarex.core.results

enum class MatchOutcome {
    WIN,
    LOSS,
    TIE,
}
