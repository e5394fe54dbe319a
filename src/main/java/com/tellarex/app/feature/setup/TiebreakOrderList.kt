/*
 * Shows the tiebreak criteria as numbered rows, each with up and down arrows, and builds a
 * one-sentence summary of the same order. An arrow tap calls move, which swaps two neighbouring
 * entries in a fresh copy and hands a new StandingsTiebreakOrder to onOrderChange. The list keeps
 * no state of its own, so the caller must pass the new order back in before the rows change.
 */
package com.tellarex.app.feature.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.theme.OnePadelOpacity
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.engine.StandingsCriterion
import com.tellarex.engine.StandingsTiebreakOrder

import java.util.Collections
import java.util.Locale

/**
 * The tiebreak priority list: the rules as numbered rows, reorderable with
 * the up/down arrows kept inline at each row's end.
 */
@Composable
fun TiebreakOrderList(
    order: StandingsTiebreakOrder,
    onOrderChange: (StandingsTiebreakOrder) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    val criteria = order.criteria
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A divider is drawn only before rows after the first, so n criteria get n - 1 dividers.
        criteria.forEachIndexed { index, criterion ->
            if (index > 0) {
                OnePadelDivider()
            }
            val name = criterion.localizedName()
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The rank is 1-based. A fixed 22dp width with end alignment keeps one- and
                // two-digit numbers lined up.
                Text(
                    text = (index + 1).toString(),
                    style = MaterialTheme.typography.titleMedium.tabular(),
                    color = colors.headers.brand,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(22.dp),
                )
                Text(
                    text = name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.content.primary,
                    modifier = Modifier.weight(1f),
                )
                // The first row's up arrow is disabled; move also rejects that case on its own.
                ArrowButton(
                    vector = Icons.Rounded.KeyboardArrowUp,
                    description = stringResource(R.string.setup_tiebreak_move_up, name),
                    enabled = index > 0,
                    onClick = { move(criteria, onOrderChange, index, -1) },
                )
                // The last row's down arrow is disabled because index equals criteria.lastIndex
                // there.
                ArrowButton(
                    vector = Icons.Rounded.KeyboardArrowDown,
                    description = stringResource(R.string.setup_tiebreak_move_down, name),
                    enabled = index < criteria.lastIndex,
                    onClick = { move(criteria, onOrderChange, index, 1) },
                )
            }
        }
    }
}

/**
 * Swap [index] with its neighbour at [index] + [delta] and commit the new
 * order through [onOrderChange]. No-op if the move would leave the list.
 */
private fun move(
    criteria: List<StandingsCriterion>,
    onOrderChange: (StandingsTiebreakOrder) -> Unit,
    index: Int,
    delta: Int,
) {
    // For example, index 2 with delta -1 gives target 1, so rows 2 and 1 swap. Index 0 with delta
    // -1 gives -1, so the function returns without calling onOrderChange.
    val target = index + delta
    if (target !in criteria.indices) {
        return
    }
    // toMutableList returns a new list, so the criteria list passed in is not changed by the swap.
    val moved = criteria.toMutableList()
    Collections.swap(moved, index, target)
    onOrderChange(StandingsTiebreakOrder(moved))
}

@Composable
private fun ArrowButton(
    vector: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Besides enabled on the button, the icon's alpha drops to OnePadelOpacity.disabled. The fixed
    // tint alone would not show the disabled state.
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(
            imageVector = vector,
            contentDescription = description,
            modifier = Modifier.alpha(if (enabled) 1f else OnePadelOpacity.disabled),
            tint = OnePadelTheme.colors.content.link,
        )
    }
}

/**
 * The current priority as one inline sentence for the settings summary.
 * Non-leading items lowercase their first letter; the connector words come
 * localized from Android resources.
 */
@Composable
fun StandingsTiebreakOrder.summary(): String {
    // Every name after the first gets its first letter lowercased. For example, "Wins" then "Point
    // difference" become "Wins" and "point difference".
    val names = criteria.mapIndexed { index, criterion ->
        val name = criterion.localizedName()
        // The isEmpty check keeps first() from throwing on an empty localized name.
        if (index == 0 || name.isEmpty()) {
            name
        } else {
            // Locale.ROOT makes the lowercasing independent of the device's locale rules.
            name.first().lowercase(Locale.ROOT) + name.substring(1)
        }
    }
    return when {
        names.isEmpty() -> ""
        // A single criterion is returned as is, without the connector resource.
        names.size == 1 -> names.first()
        // All but the last joined with commas; the resource adds the last one.
        else -> stringResource(
            R.string.account_settings_tiebreak_list,
            names.dropLast(1).joinToString(", "),
            names.last(),
        )
    }
}
