/*
 * Holds two fixed composable lambdas for the series destination. seriesPage places
 * seriesUnavailable as the content of OnePadelPage inside the given padding, and seriesUnavailable
 * shows an empty state with the series title, an unavailable message and a calendar icon.
 */
package com.tellarex.app.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelPage

/**
 * Each value is built once with the object and then reused, so every caller gets the same lambda
 * instance.
 */
internal object ComposableSingletonsOnePadelDestinations {

    /** Empty state telling the user that series are not available. */
    val seriesUnavailable: @Composable ColumnScope.() -> Unit = {
        OnePadelEmptyState(
            stringResource(R.string.common_series),
            stringResource(R.string.common_series_unavailable),
            icon = Icons.Rounded.CalendarMonth,
        )
    }

    /** Page hosting [seriesUnavailable] inside the given padding. */
    val seriesPage: @Composable (PaddingValues) -> Unit = { padding ->
        OnePadelPage(padding = padding, content = seriesUnavailable)
    }
}
