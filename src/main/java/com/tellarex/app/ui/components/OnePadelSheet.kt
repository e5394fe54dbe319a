/*
 * Wraps Material3's ModalBottomSheet in the app's grouped surface and primary content colours,
 * passing the caller's column content and dismiss callback straight through.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tellarex.app.ui.theme.OnePadelTheme

/** A modal bottom sheet on the grouped surface; it always opens fully expanded. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnePadelSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The sheet does not remove itself: onDismiss runs on a swipe down or a scrim tap, and the
    // caller must then stop composing it. skipPartiallyExpanded in the remembered state removes
    // the half-open stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surfaces.grouped,
        contentColor = colors.content.primary,
        content = content,
    )
}
