/*
 * Renders a statistic as a left-aligned vertical stack with 4dp gaps: a large figure on top, a
 * label beneath it, and an optional smaller detail line. The column merges its children's
 * semantics, so accessibility services read the texts as one node.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun OnePadelStat(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    emphasized: Boolean = false,
) {
    val colors = OnePadelTheme.colors

    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = value,
            style = OnePadelTheme.typography.figure,
            color = if (emphasized) colors.headers.brand else colors.headers.title,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = colors.content.primary,
        )
        // A null detail emits no third Text, so the 4dp spacing then falls only between figure and
        // label.
        detail?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = colors.details.metadata,
            )
        }
    }
}
