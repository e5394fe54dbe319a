/*
 * Builds one overflow-menu row from a label, icon, tint and test tag; the caller owns the open
 * flag, and the row writes false to it when picked.
 */
package com.tellarex.app.feature.court

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag

/** One action row in the overflow menu; closes the menu, then runs the action. */
@Composable
private fun MoreMenuItem(
    open: MutableState<Boolean>,
    text: String,
    icon: ImageVector,
    testTag: String,
    tint: Color,
    onClick: () -> Unit,
) {
    // Keyed on onClick, so the same lambda instance is reused across recompositions until the
    // action changes.
    val onPick = remember(onClick) { { open.value = false; onClick() } }
    // Text and leading icon take the same tint, and the test tag lets UI tests find the row.
    DropdownMenuItem(
        text = { Text(text = text, color = tint) },
        onClick = onPick,
        modifier = Modifier.testTag(testTag),
        leadingIcon = { Icon(icon, contentDescription = null, tint = tint) },
    )
}
