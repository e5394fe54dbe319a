/*
 * Draws player labels: a single avatar followed by the player's name, and a row of overlapping
 * avatars followed by all names joined with " & ". Both lay out a horizontal row with 8 dp gaps,
 * centred vertically, and take avatar size, text style and colour from the caller, with theme
 * values as defaults.
 */
package com.tellarex.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun OnePadelPlayerLabel(
    face: OnePadelFace,
    modifier: Modifier = Modifier,
    diameter: Dp = 24.dp,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    color: Color = OnePadelTheme.colors.content.primary,
    maxLines: Int = Int.MAX_VALUE,
) {
    androidx.compose.foundation.layout.Row(
        modifier = modifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnePadelAvatar(face = face, size = diameter)
        Text(
            text = face.name,
            modifier = Modifier.weight(1f, fill = false),
            style = style,
            color = color,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun OnePadelPairLabel(
    players: List<OnePadelFace>,
    modifier: Modifier = Modifier,
    diameter: Dp = 24.dp,
    style: TextStyle = MaterialTheme.typography.titleMedium,
    color: Color = OnePadelTheme.colors.content.primary,
) {
    // Two players "Ana" and "Ben" give "Ana & Ben", and an empty list gives an empty label.
    val nameLabel = players.joinToString(separator = " & ") { it.name }
    // Merging the descendants lets a screen reader announce the whole row as one item that reads
    // the joined names.
    androidx.compose.foundation.layout.Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = nameLabel },
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatars overlap by 30% of their diameter
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(-diameter * 0.30f),
            verticalAlignment = Alignment.Top,
        ) {
            // With the default 24 dp diameter the spacing is -7.2 dp, so each later avatar is
            // drawn 7.2 dp over the previous one and on top of it, because the row draws its
            // children in list order.
            players.forEach { face ->
                OnePadelAvatar(face = face, size = diameter)
            }
        }
        // No maxLines or overflow is set here, so a long joined label wraps instead of being cut
        // off.
        Text(
            text = nameLabel,
            style = style,
            color = color,
        )
    }
}
