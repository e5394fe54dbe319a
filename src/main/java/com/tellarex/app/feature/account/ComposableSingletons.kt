/*
 * Holds one shared composable lambda that draws the localized save label in the theme's labelLarge
 * style, so every use passes the same content instance instead of building a new one.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R

// Content of the account screen's save TextButton.
object `ComposableSingletons$AccountScreenKt` {
    /**
     * Typed as a RowScope extension so it can fill a row-based content slot.
     */
    internal val `lambda$149337465`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.account_save),
            style = MaterialTheme.typography.labelLarge
        )
    }
}
