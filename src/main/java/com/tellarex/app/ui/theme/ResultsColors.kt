package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * Outcome colors. The palette passes these positionally, so the order is win, tie, loss, favor,
 * achievement.
 */
@Stable
public class ResultsColors internal constructor(
    public val win: Color,
    public val tie: Color,
    public val loss: Color,
    public val favor: Color,
    public val achievement: Color,
)
