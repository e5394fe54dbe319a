/*
 * Holds the two gender identity colors, male and female, as read-only values.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class GenderColors internal constructor(
    public val male: Color,
    public val female: Color,
)
