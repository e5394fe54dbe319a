package com.tellarex.core.model

import com.tellarex.engine.Pair

/**
 * Live King of the Court pending match result.
 */
data class KOCPendingResult(
    val winner: Pair,
    val loser: Pair,
)
