/*
 * Builds switch colors from the theme: checked switches use the selection color for track and
 * border with a label-colored thumb, and unchecked ones use the separator color for track and
 * border.
 */
package com.tellarex.app.ui.components

import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable

import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun onePadelSwitchColors(): SwitchColors {
    val colors = OnePadelTheme.colors
    return SwitchDefaults.colors(
        checkedTrackColor = colors.actions.selection,
        checkedThumbColor = colors.actions.label,
        checkedBorderColor = colors.actions.selection,
        uncheckedTrackColor = colors.details.separator,
        uncheckedThumbColor = colors.content.primary,
        uncheckedBorderColor = colors.details.separator,
    )
}
