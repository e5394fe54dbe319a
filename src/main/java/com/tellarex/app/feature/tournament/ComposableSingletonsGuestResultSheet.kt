/*
 * Holds a rounded close icon, labelled with the localized common_close string, as one shared
 * composable lambda in an object field.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R

/**
 * Composable lambdas shared by the guest result sheet.
 */
internal object ComposableSingletonsGuestResultSheet {
    @JvmField
    val `lambda-1933169238`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            stringResource(R.string.common_close),
        )
    }
}
