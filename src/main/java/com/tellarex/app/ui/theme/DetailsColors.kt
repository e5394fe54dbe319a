/*
 * Groups the colors for detail icons, metadata text and separators between detail items.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class DetailsColors internal constructor(
    public val icon: Color,
    public val metadata: Color,
    public val separator: Color,
)
