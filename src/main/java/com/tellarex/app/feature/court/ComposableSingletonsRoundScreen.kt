/*
 * Keeps two shared composables that draw the arrows to the previous and next round, each with a
 * localized content description.
 */
package com.tellarex.app.feature.court

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.NavigateBefore
import androidx.compose.material.icons.automirrored.rounded.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R

/**
 * The AutoMirrored icons flip in right-to-left layouts, so the previous and next arrows keep
 * pointing the right way for the reading direction.
 */
object `ComposableSingletons$RoundScreenKt` {
    /** Flecha hacia la ronda anterior. */
    internal val `lambda$_271711895`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.NavigateBefore, stringResource(R.string.court_previous))
    }

    /** Flecha hacia la ronda siguiente. */
    internal val `lambda$_283268526`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.NavigateNext, stringResource(R.string.court_next))
    }
}
