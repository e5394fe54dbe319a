/*
 * Groups the fill, label, selection and secondary colors for action controls; only this module can
 * construct it.
 */
package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
public class ActionsColors internal constructor(
    public val fill: Color,
    public val label: Color,
    public val selection: Color,
    public val secondary: Color,
)
