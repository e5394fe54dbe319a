/*
 * Holds an active KOC session as one immutable data class: courts, player queue, finished matches,
 * last court-1 winner and pending ladder results.
 */
package com.tellarex.core.model

import com.tellarex.engine.KOCCourt
import com.tellarex.engine.Match
import com.tellarex.engine.Pair
import com.tellarex.engine.Player

data class ActiveKOCSession(
    val courtCount: Int,
    val courts: List<KOCCourt>,
    val queue: List<Player>,
    val completedMatches: List<Match>,
    val lastCourt1Winner: Pair?,
    val pendingLadderResults: Map<Int, KOCPendingResult>
)
