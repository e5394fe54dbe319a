/*
 * Holds two shared composable lambdas. Each draws a rounded Material icon with no content
 * description: one shows Share and the other shows Link. Because they are object vals, each is
 * created once and reused.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$ConvocatoriaActionsKt` {
    internal val `lambda$1801028860`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Share, null)
    }

    internal val `lambda$-1570693211`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Link, null)
    }
}
