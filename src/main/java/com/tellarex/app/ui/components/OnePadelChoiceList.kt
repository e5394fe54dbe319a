/*
 * Renders options as a column of full-width selectable rows with radio-button semantics. Tapping
 * any row calls onSelect with that option, even the selected one. The list keeps no state of its
 * own: the caller decides what becomes selected and passes it back as selected.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * A single-choice list: one row per option, the selected one checked. Rows are split by
 * dividers.
 */
@Composable
fun <T> OnePadelChoiceList(
    options: List<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: (T) -> String,
) {
    val colors = OnePadelTheme.colors
    Column(modifier.fillMaxWidth()) {
        // A divider goes before every row but the first, so three options give two dividers.
        options.forEachIndexed { index, option ->
            if (index > 0) OnePadelDivider()
            // Selection is by equality: a null selected checks no row, and options equal to each
            // other would all show the check.
            val isSelected = option == selected
            // defaultMinSize wraps the padding, so the row is at least the minimum touch target
            // tall including its 12 dp of vertical padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = isSelected, role = Role.RadioButton, onClick = { onSelect(option) })
                    .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label takes all the width left over, which pushes the check to the row's
                // end.
                Text(
                    text = label(option),
                    modifier = Modifier.weight(1f),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (isSelected) {
                    // The check has no content description because selectable already reports the
                    // selected state to accessibility.
                    Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.actions.selection)
                }
            }
        }
    }
}
