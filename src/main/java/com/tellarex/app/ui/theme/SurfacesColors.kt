package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * Surface layers from the page background through grouped cards to raised controls.
 */
@Stable
public class SurfacesColors internal constructor(
    public val background: Color,
    public val grouped: Color,
    public val raised: Color,
)
