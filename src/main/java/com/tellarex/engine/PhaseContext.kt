package com.tellarex.engine

/**
 * Phase context for multi-phase formats. When a phased format starts a new phase,
 * it uses this to understand what it's working with. Carries player groupings and
 * group labels from the previous phase.
 */
data class PhaseContext(
    /** The phase number. */
    val phaseNumber: Int,
    /** Players grouped from the previous phase's standings. */
    val playerGroups: List<List<Player>>?,
    /** Labels for each group. */
    val groupLabels: List<String>?,
    val config: TournamentConfig,
)
