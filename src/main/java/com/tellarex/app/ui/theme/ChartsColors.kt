/*
 * Groups chart colors: primary and secondary series, a neutral tone, and the axis and label
 * colors.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class ChartsColors internal constructor(
    public val primary: Color,
    public val secondary: Color,
    public val neutral: Color,
    public val axis: Color,
    public val label: Color,
)
