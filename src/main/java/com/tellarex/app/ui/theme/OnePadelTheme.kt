package com.tellarex.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Entry point to the OnePadel design tokens provided by the theme.
 */
object OnePadelTheme {
    /** The active Noir + Gold semantic palette. */
    val colors: OnePadelColors
        /**
         * Readable only during composition. Outside OnePadelTheme this returns the local's default
         * palette.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalOnePadelColors.current

    /** The active typography scale. */
    val typography: OnePadelTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalOnePadelTypography.current

    /** Layout helpers; not read from the composition. */
    val layout: OnePadelLayout get() = OnePadelLayout
}
