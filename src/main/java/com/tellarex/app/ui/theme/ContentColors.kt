/*
 * Groups the primary and secondary content text colors plus the color used for links.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class ContentColors internal constructor(
    public val primary: Color,
    public val secondary: Color,
    public val link: Color,
)
