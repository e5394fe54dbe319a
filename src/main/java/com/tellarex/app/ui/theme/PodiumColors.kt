package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * The champion's gold and the tone of every other podium place.
 */
@Stable
public class PodiumColors internal constructor(
    public val gold: Color,
    private val other: Color,
) {
    public fun forRank(rank: Int): Color = if (rank == 1) gold else other
}
