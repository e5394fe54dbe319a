/*
 * Draws one entry of a lazy suggestion list as a chip, taking the suggestion at index i from
 * items. Tapping the chip passes that suggestion to onPick through a PickSuggestionAction.
 * rowIndex is used only in the test tag, so the same person's chip in different rows gets a
 * distinct tag.
 */
package com.tellarex.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.theme.OnePadelColors

/** Item content of the suggestion list: a clickable chip with avatar and name. */
internal class SuggestionRow(
    private val items: List<SetupSuggestion>,
    private val colors: OnePadelColors,
    private val onPick: (SetupSuggestion) -> Unit,
    private val rowIndex: Int,
) {
    @Composable
    @Suppress("UnusedParameter")
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        // Keyed on onPick and the suggestion, so recomposition reuses the same handler until one
        // of them changes.
        val onClick = remember(onPick, s) { PickSuggestionAction(onPick, s) }
        // Padding comes after clickable and background, so the padded area is part of the tap
        // target and sits inside the circular background. For example, row 2 with a rawValue of 17
        // is tagged players.suggestion.2.17.
        Row(
            modifier =
                Modifier
                    .background(colors.surfaces.grouped, CircleShape)
                    .clickable(onClick = onClick)
                    .padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp)
                    .testTag("players.suggestion.$rowIndex.${s.personId.rawValue}"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar and the label both read s.name, so they always show the same person.
            OnePadelAvatar(name = s.name, size = 24.dp)
            Text(
                s.name,
                style = MaterialTheme.typography.labelLarge,
                color = colors.content.primary,
            )
        }
    }
}
