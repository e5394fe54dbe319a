/*
 * Draws a settings-style list row and a matching divider, both colored from OnePadelTheme.colors
 * tokens. OnePadelRow lays out, left to right, an optional icon, a title with optional detail
 * text, caller-supplied accessory content and an optional chevron. The row reacts to taps only
 * when onClick is given.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun OnePadelRow(
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    icon: ImageVector? = null,
    showsChevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    accessory: @Composable RowScope.() -> Unit = {},
) {
    val tokens = OnePadelTheme.colors

    // Clickable comes before padding, so the whole padded area takes taps. Merging descendants
    // makes accessibility read the row as one node.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.clickable(onClick = onClick)
                } else {
                    // An empty Modifier leaves the chain unchanged when there is no click handler.
                    Modifier
                },
            )
            .defaultMinSize(minHeight = 56.dp)
            .padding(vertical = 12.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (icon != null) {
            // The fixed 28dp width keeps the leading slot the same size for any icon. A null
            // description marks the icon as decorative, since the title carries the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.width(28.dp).size(24.dp),
                tint = tokens.details.icon,
            )
        }

        // Weight 1f takes all the leftover width, which pushes the accessory and chevron to the
        // trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = tokens.headers.title,
            )
            if (detail != null) {
                Text(
                    text = detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = tokens.content.secondary,
                )
            }
        }

        // The accessory runs in RowScope, so it can use the row's weight and align modifiers. By
        // default it draws nothing.
        accessory()

        // The chevron shows by default, even when onClick is null.
        if (showsChevron) {
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = tokens.details.icon,
            )
        }
    }
}

/**
 * Draws a horizontal divider tinted with the theme's separator token.
 */
@Composable
fun OnePadelDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier,
        color = OnePadelTheme.colors.details.separator,
    )
}
