/*
 * Groups on-court colors: the timer while running and while paused, the marker, and the selected
 * field.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class OnCourtColors internal constructor(
    public val timer: Color,
    public val timerPaused: Color,
    public val marker: Color,
    public val selectedField: Color,
)
