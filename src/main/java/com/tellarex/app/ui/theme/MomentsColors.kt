/*
 * Groups colors for moments: backdrop, brand, ball, court lines, ring, and title and detail text.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class MomentsColors internal constructor(
    public val backdrop: Color,
    public val brand: Color,
    public val ball: Color,
    public val courtLine: Color,
    public val ring: Color,
    public val title: Color,
    public val detail: Color,
)
