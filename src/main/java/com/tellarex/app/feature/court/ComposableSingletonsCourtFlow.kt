/*
 * Holds two shared composables for the court flow when there is no round. The page lambda passes
 * the empty-state lambda as its content, so showing the page draws the title and message inside
 * it.
 */
package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelPage

/**
 * The message string takes the common_term_one string as its format argument, so that term is
 * localized on its own and inserted into the message.
 */
object `ComposableSingletons$CourtFlowKt` {
    /** Estado vacío del flujo cuando no hay ronda. */
    internal val `lambda$108378236`: @Composable ColumnScope.() -> Unit = {
        OnePadelEmptyState(
            title = stringResource(R.string.court_no_round_title),
            message = stringResource(R.string.court_no_round_message, stringResource(R.string.common_term_one)),
        )
    }

    /** Página del flujo con el estado vacío dentro. */
    internal val `lambda$2110092447`: @Composable (PaddingValues) -> Unit = { padding ->
        OnePadelPage(padding = padding, content = `lambda$108378236`)
    }
}
