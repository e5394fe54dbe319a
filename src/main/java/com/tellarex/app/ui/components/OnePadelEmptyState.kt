/*
 * Draws a placeholder block for an empty list or screen: an icon above a title and a message,
 * stacked in a full-width column and colored from the OnePadel theme. The column merges its
 * children's semantics, so accessibility services read the block as one node.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelColors
import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun OnePadelEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Rounded.SportsTennis,
) {
    // Read once here so the icon, title and message all take their tints from the same theme
    // palette.
    val colors: OnePadelColors = OnePadelTheme.colors
    // The caller's modifier comes first, so any size or padding it sets applies outside the full
    // width and 8dp padding added here.
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A null description keeps the icon out of the merged spoken text, so only the title and
        // message are announced.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = colors.details.icon,
        )
        Text(
            title,
            color = colors.headers.title,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            message,
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
