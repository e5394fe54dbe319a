package com.tellarex.app.feature.play

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Shared icon lambdas used by the play screen.
 */
object ComposableSingletonsPlayScreenKt {

    /** Shared `Icons.Rounded.Bolt` lambda. */
    internal val bolt: @Composable (() -> Unit) = {
        Icon(Icons.Rounded.Bolt, contentDescription = null)
    }

    /** Shared `Icons.Rounded.EditCalendar` lambda. */
    internal val editCalendar: @Composable (() -> Unit) = {
        Icon(Icons.Rounded.EditCalendar, contentDescription = null)
    }

    /** Shared `Icons.Rounded.Link` lambda. */
    internal val link: @Composable (() -> Unit) = {
        Icon(Icons.Rounded.Link, contentDescription = null)
    }
}
