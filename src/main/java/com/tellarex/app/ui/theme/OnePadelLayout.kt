/*
 * Fixed dp layout tokens: margins, spacing, radii, a content width cap, the minimum touch target
 * and the large top bar height.
 */
package com.tellarex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Shared layout tokens: spacing values, sizes and corner radii. */
public object OnePadelLayout {
    public val pageMargin = 20.dp
    public val sectionSpacing = 28.dp
    public val cardRadius = 20.dp
    public val controlRadius = 14.dp
    public val maxContentWidth = 640.dp
    public val minTouchTarget = 48.dp
    public val largeTopBarHeight = 136.dp

    /**
     * Both shapes take their radii from the values above, so editing cardRadius also changes
     * Shapes.large in OnePadelShapes.
     */
    public val cardShape: RoundedCornerShape = RoundedCornerShape(cardRadius)
    public val controlShape: RoundedCornerShape = RoundedCornerShape(controlRadius)
}
