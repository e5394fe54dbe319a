package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * Colors of the shared result photo drawn over a picture. The palette passes these positionally,
 * so the order is tint, veil, panel, panelStroke, rowSeparator, stepFill.
 */
@Stable
public class ResultPhotoColors internal constructor(
    public val tint: Color,
    public val veil: Color,
    public val panel: Color,
    public val panelStroke: Color,
    public val rowSeparator: Color,
    public val stepFill: Color,
)
