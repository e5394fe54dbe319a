/*
 * Holds one shared composable lambda that draws the rounded PersonRemove icon with no content
 * description. As an object val, it is created once and reused.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$ConvocatoriaRosterKt` {
    internal val `lambda$-1625730730`: @Composable () -> Unit = {
        Icon(Icons.Rounded.PersonRemove, null)
    }
}
