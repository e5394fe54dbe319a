package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * Status colors, one per [com.tellarex.app.ui.components.OnePadelStatusKind] plus the destructive
 * action color.
 */
@Stable
public class StatesColors internal constructor(
    public val pending: Color,
    public val confirmed: Color,
    public val error: Color,
    public val warning: Color,
    public val destructive: Color,
)
