/*
 * Draws a full-width column with the theme's card shape, filled with the raised or grouped surface
 * color, and insets its content by padding.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

/** Full-width content card on the grouped or raised surface color. */
@Composable
fun OnePadelCard(
    modifier: Modifier = Modifier,
    padding: Dp = 20.dp,
    raised: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Modifier order matters: background comes before padding, so the color fills the padded area,
    // and the caller's modifier comes first, so any padding it adds sits outside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (raised) colors.surfaces.raised else colors.surfaces.grouped,
                OnePadelLayout.cardShape,
            )
            .padding(padding),
        content = content,
    )
}
