/*
 * Provides one shared composable that draws the rounded more-options icon, with its content
 * description read from string resources for accessibility.
 */
package com.tellarex.app.feature.court

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R

object `ComposableSingletons$ResultsScreenKt` {
    /** Icono del menú de más opciones. */
    internal val `lambda$_1277260917`: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, stringResource(R.string.court_more_options))
    }
}
