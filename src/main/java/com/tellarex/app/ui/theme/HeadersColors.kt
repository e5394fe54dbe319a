/*
 * Groups the colors for header titles, subtitles and the brand mark shown in headers.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class HeadersColors internal constructor(
    public val title: Color,
    public val subtitle: Color,
    public val brand: Color,
)
