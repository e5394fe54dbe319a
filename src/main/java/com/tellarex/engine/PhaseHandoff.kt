package com.tellarex.engine

/**
 * The grouping that's carried forward from one phase into the next: the player
 * groups, their display labels, and the final standings each group finished with.
 */
data class PhaseHandoff(
    val playerGroups: List<List<Player>>,
    val groupLabels: List<String>,
    val standingsPerGroup: List<List<Standing>>,
)
