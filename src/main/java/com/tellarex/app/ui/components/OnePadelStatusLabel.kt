/*
 * Draws small status indicators that pair an icon with optional text, both tinted by a color
 * picked from a status kind through OnePadelTheme. OnePadelStatusKind.color maps each kind to a
 * theme color, and OnePadelStatusLabel places the icon and text in a padded, circle-shaped row on
 * the grouped surface color. The name-conflict mark and label both take their kind and icon from
 * OnePadelNameConflictMark, so the two always match.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun OnePadelStatusKind.color(): Color {
    val colors = OnePadelTheme.colors
    return when (this) {
        OnePadelStatusKind.Pending -> colors.states.pending
        OnePadelStatusKind.Confirmed -> colors.states.confirmed
        OnePadelStatusKind.Error -> colors.states.error
        // Neutral is the only kind taken from the details palette instead of the states palette.
        OnePadelStatusKind.Neutral -> colors.details.metadata
        OnePadelStatusKind.Warning -> colors.states.warning
    }
}

@Composable
fun OnePadelStatusLabel(
    text: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    kind: OnePadelStatusKind = OnePadelStatusKind.Neutral,
) {
    val color = kind.color()
    // The semantics modifier merges icon and text into one accessibility node, and the icon's null
    // description leaves the text as the only thing announced.
    Row(
        modifier = modifier
            .background(OnePadelTheme.colors.surfaces.grouped, CircleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun OnePadelNameConflictMark(modifier: Modifier = Modifier, text: String? = null, style: TextStyle = MaterialTheme.typography.bodyMedium) {
    val color = OnePadelNameConflictMark.kind.color()
    Row(modifier = modifier.semantics(mergeDescendants = true) {}, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon size follows the text style: a font size of 14 gives 14 plus 2, a 16 dp icon.
        Icon(imageVector = OnePadelNameConflictMark.icon, contentDescription = null, modifier = Modifier.size(style.fontSize.value.dp + 2.dp), tint = color)
        // With null text only the icon is drawn.
        if (text != null) Text(text, color = color, style = style)
    }
}

@Composable
fun OnePadelNameConflictLabel(text: String, modifier: Modifier = Modifier) {
    OnePadelStatusLabel(
        text = text,
        icon = OnePadelNameConflictMark.icon,
        modifier = modifier,
        kind = OnePadelNameConflictMark.kind,
    )
}
