/*
 * Draws a small clickable icon key, 48 by 36 dp, on a tile clipped to the shared control shape.
 * Its background is the raised or grouped surface colour, and its icon fades when the key is
 * disabled.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelOpacity
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * When enabled is false, clicks are turned off and the icon is dimmed. raised only chooses the
 * background colour.
 */
@Composable
fun OnePadelCounterKey(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    testTag: String,
    raised: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The minimum interactive size comes first, so the touch target can be larger than the visible
    // tile. Clipping comes before background and clickable, so the fill and the click ripple
    // follow the shape.
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .testTag(testTag)
            .size(
                width = 48.dp,
                height = 36.dp,
            )
            .clip(OnePadelLayout.controlShape)
            .background(
                if (raised) colors.surfaces.raised else colors.surfaces.grouped,
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The null description leaves the Box's description as the only one read out.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.alpha(if (enabled) 1f else OnePadelOpacity.disabled),
            tint = colors.content.primary,
        )
    }
}
