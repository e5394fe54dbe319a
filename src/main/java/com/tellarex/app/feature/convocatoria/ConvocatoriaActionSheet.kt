/*
 * Shows a bottom sheet with a title, an optional message, a list of action buttons and a final
 * dismiss button. The caller passes the actions and the dismiss callback; the sheet itself keeps
 * no state. Choosing an action runs onDismiss and then that action's own onClick. Cancelling, or
 * dismissing the sheet, runs only onDismiss. When testTag is given, it is used as a prefix for the
 * tags on the message, the action buttons and the dismiss button.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * The dismiss callback is wired to the sheet, to each action and to the cancel button, so every
 * way out of the sheet reaches onDismiss.
 */
@Composable
fun ConvocatoriaActionSheet(
    title: String,
    message: String?,
    actions: List<ConvocatoriaSheetAction>,
    onDismiss: () -> Unit,
    dismissText: String? = null,
    testTag: String? = null,
) {
    // The palette is read once here and shared by every text colour below.
    val colors = OnePadelTheme.colors
    OnePadelSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OnePadelLayout.pageMargin)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.headers.title,
                modifier = Modifier.semantics { heading() },
            )
            // A null message adds no text node, so no ".message" tag exists then; an empty string
            // still adds one.
            if (message != null) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.content.secondary,
                    modifier = if (testTag != null) Modifier.testTag(testTag + ".message") else Modifier,
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            ) {
                // With an empty list only the closing divider and the dismiss button are shown.
                // Each row's click lambda is remembered against onDismiss and the action, so it is
                // rebuilt only when one of them changes.
                actions.forEach { action ->
                    OnePadelDivider()
                    // Close the sheet before running the chosen action
                    val onClick = remember(onDismiss, action) {
                        {
                            onDismiss()
                            action.onClick()
                        }
                    }
                    // Every action button gets the same ".confirm" suffix, whatever its position
                    // in the list.
                    var buttonModifier = Modifier.fillMaxWidth()
                    if (testTag != null) {
                        buttonModifier = buttonModifier.testTag(testTag + ".confirm")
                    }
                    TextButton(
                        onClick = onClick,
                        modifier = buttonModifier,
                    ) {
                        // Weight and colour come from two separate flags. For example,
                        // destructive=true and red=false gives bold text in the normal title
                        // colour.
                        Text(
                            text = action.title,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = if (action.destructive) FontWeight.Bold else FontWeight.Medium,
                            ),
                            color = if (action.red) colors.states.destructive else colors.headers.title,
                        )
                    }
                }
                // This divider closes the list of actions and is drawn even when there are none.
                OnePadelDivider()
                val dismissModifier = Modifier.fillMaxWidth()
                TextButton(
                    onClick = onDismiss,
                    modifier = if (testTag != null) dismissModifier.testTag(testTag + ".dismiss") else dismissModifier,
                ) {
                    // A null dismissText falls back to the common cancel string.
                    Text(
                        text = dismissText ?: stringResource(R.string.common_cancel),
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.content.link,
                    )
                }
            }
        }
    }
}
