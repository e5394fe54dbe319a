/*
 * Keeps two shared composables with the up and down arrow icons for moving an entry one place,
 * each described by a localized string.
 */
package com.tellarex.app.feature.court

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R

/**
 * These arrows are not mirrored, since up and down do not change with layout direction.
 */
object `ComposableSingletons$TiebreakSheetKt` {
    /** Flecha para subir un puesto. */
    internal val `lambda$1567058328`: @Composable () -> Unit = {
        Icon(Icons.Rounded.KeyboardArrowUp, stringResource(R.string.court_move_up))
    }

    /** Flecha para bajar un puesto. */
    internal val `lambda$_1559919217`: @Composable () -> Unit = {
        Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.court_move_down))
    }
}
