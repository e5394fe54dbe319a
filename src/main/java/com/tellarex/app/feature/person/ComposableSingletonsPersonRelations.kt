/*
 * Holds one shared composable lambda that draws CircleRetaGlyph, so callers can pass it without
 * building a new lambda.
 */
package com.tellarex.app.feature.person

import androidx.compose.runtime.Composable
import com.tellarex.app.feature.circle.CircleRetaGlyph

internal object `ComposableSingletons$PersonRelationsKt` {
    internal val `lambda$-2041138592`: @Composable () -> Unit = {
        CircleRetaGlyph()
    }
}
