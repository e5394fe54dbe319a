/*
 * Holds one shared composable lambda that draws the circle legend inside a row.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal final object `ComposableSingletons$CircleHighlightCardsKt` {
  internal val `lambda$-302862579`: @Composable RowScope.() -> Unit = {
    CircleLegend()
  }
}
