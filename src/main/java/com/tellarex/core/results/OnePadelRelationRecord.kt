package com.tellarex.core.results

/** Derived head-to-head record for one partner or one opponent. */
data class OnePadelRelationRecord(
    val kind: OnePadelRelationKind,
    val wins: Int,
    val ties: Int,
    val losses: Int,
    val matches: List<OnePadelRelationMatch>,
    val aggregatePointDiff: Int?,
) {
    /** Matches played with or against the relation. */
    val played: Int get() = wins + ties + losses

    /** Wins minus losses. Draws are not treated as wins or losses. */
    val balance: Int get() = wins - losses

    /** Distinct sessions in which this relation occurred. */
    val sessions: Int get() = matches.map { it.tournamentID }.toSet().size

    /** Running balance starting at zero, newest state at the end. */
    val balanceSeries: List<Int>
        get() {
            var run = 0
            val out = ArrayList<Int>(matches.size + 1)
            // The leading zero means an empty match list still yields [0]; for example WIN, TIE,
            // LOSS gives [0, 1, 1, 0].
            out.add(run)
            for (m in matches) {
                when (m.outcome) {
                    MatchOutcome.WIN -> run++
                    MatchOutcome.LOSS -> run--
                    MatchOutcome.TIE -> Unit
                }
                // Added for ties too, so each match contributes exactly one entry.
                out.add(run)
            }
            return out
        }
}
