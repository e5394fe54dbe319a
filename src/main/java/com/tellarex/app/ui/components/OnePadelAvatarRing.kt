/*
 * Ring width is 5.5% of avatar size, never under 1.5dp: 40dp gives 2.2dp.
 */
package com.tellarex.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf

object OnePadelAvatarRing {
    fun width(size: Dp): Dp =
        maxOf(1.5f.dp, size * 0.055f)
}
