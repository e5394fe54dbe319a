/*
 * Draws a section header as one row: a title column that takes whatever width the trailing control
 * leaves, then that control at its own size, 12dp apart and centred vertically. The title is
 * marked as an accessibility heading. Colours come from OnePadelTheme and type styles from
 * MaterialTheme.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelTheme

/** A section title with an optional line under it and an optional [trailing] control. */
@Composable
fun OnePadelSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = OnePadelTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) measures the trailing control first and gives this column the rest of the
        // row, so a long title wraps instead of pushing the control off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = colors.headers.title,
                style = MaterialTheme.typography.titleLarge,
            )
            // Only null hides the subtitle line; an empty string still adds a line and the 2dp gap
            // above it.
            if (subtitle != null) {
                Text(subtitle, color = colors.content.secondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // With no trailing control the title column alone fills the row.
        trailing?.invoke()
    }
}
