/*
 * Holds a composable lambda that draws the shared overline with the localized "live" string and
 * the rounded Sensors icon, applying whatever modifier the caller passes.
 */
package com.tellarex.app.feature.live

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sensors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelOverline

/**
 * Being a top-level val, every caller gets the same lambda instance.
 */
internal val `lambda-1511988425`: @Composable (Modifier) -> Unit = { modifier: Modifier ->
    OnePadelOverline(
        text = stringResource(R.string.common_live),
        modifier = modifier,
        icon = Icons.Rounded.Sensors
    )
}
