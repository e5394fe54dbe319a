/*
 * Immutable snapshot of a session's players, courts, waiting queue, finished matches, standings
 * and end time.
 */
package com.tellarex.engine

data class SessionContext(
    val players: List<Player>,
    val courtCount: Int,
    val courtAssignments: Map<Int, CourtAssignment>,
    val waitingQueue: List<Player>,
    val completedMatches: List<Match>,
    val standings: List<Standing>,
    val sessionEndEpochMillis: Long,
)
