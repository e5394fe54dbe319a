/*
 * Wraps Material's AlertDialog in the theme's colours for confirmations and notices, with a shared
 * title style. The dialogs leave their own visibility to the caller: buttons, back and taps
 * outside only call back. The caller stops showing a dialog from onDismiss.
 */
package com.tellarex.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.tellarex.app.R
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * Asks before an action: [confirmLabel] runs [onConfirm] and then [onDismiss]; Cancel only
 * dismisses. [testTag] tags the confirm button.
 */
@Composable
fun OnePadelConfirmDialog(
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String? = null,
    confirmColor: Color = OnePadelTheme.colors.content.link,
    testTag: String? = null,
    containerColor: Color = OnePadelTheme.colors.surfaces.grouped,
) {
    val colors = OnePadelTheme.colors
    // Back or a tap outside calls onDismiss alone, like Cancel, so onConfirm runs only from the
    // confirm button. A null message leaves the text slot empty instead of showing an empty Text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { OnePadelDialogTitle(title) },
        text = message?.let { { Text(it, color = colors.content.secondary) } },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm()
                    onDismiss()
                },
                modifier = if (testTag != null) Modifier.testTag(testTag) else Modifier,
            ) { Text(confirmLabel, color = confirmColor) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel always uses the link colour, whatever confirmColor is set to.
                Text(stringResource(R.string.common_cancel), color = colors.content.link)
            }
        },
        containerColor = containerColor,
    )
}

/** Tells something that needs no choice; OK dismisses it. */
@Composable
fun OnePadelNoticeDialog(
    message: String,
    onDismiss: () -> Unit,
    title: String? = null,
) {
    val colors = OnePadelTheme.colors
    // Without a title, the title slot is null and the dialog shows only the message.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { OnePadelDialogTitle(it) } },
        text = { Text(message, color = colors.content.secondary) },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // OK, back and a tap outside all end in the same onDismiss call.
                Text(stringResource(R.string.common_ok), color = colors.content.link)
            }
        },
        containerColor = colors.surfaces.grouped,
    )
}

/** The title slot of an alert dialog in the theme's heading colour. */
@Composable
fun OnePadelDialogTitle(text: String) {
    // titleLarge in the heading colour, used by both dialogs so their titles look alike.
    Text(text, color = OnePadelTheme.colors.headers.title, style = MaterialTheme.typography.titleLarge)
}
