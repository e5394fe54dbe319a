/*
 * Shows a prompt and two equal-width buttons for picking which of two pairs won. The caller owns
 * the choice: WinnerPicker reads `winner` and reports each tap through `onWinner`, either as the
 * tapped side or as null, and keeps no state of its own. WinnerButton draws one choice and changes
 * its fill, border and text colour when selected.
 */
package com.tellarex.app.feature.court

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.engine.CourtSide

/**
 * The buttons only change after the caller passes the new value back as `winner`. For example,
 * with `winner` = PAIR1, tapping pair2 sends PAIR2 and tapping pair1 sends null.
 */
@Composable
fun WinnerPicker(
    pair1: String,
    pair2: String,
    identifierPrefix: String,
    winner: CourtSide?,
    onWinner: (CourtSide?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.court_which_pair_won),
            style = MaterialTheme.typography.titleSmall,
            color = OnePadelTheme.colors.content.primary,
        )
        // Test tags join `identifierPrefix` with a side suffix, so the prefix "court" gives
        // "court.pair1" and "court.pair2".
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the already selected pair clears the choice.
            WinnerButton(
                name = pair1,
                isSelected = winner == CourtSide.PAIR1,
                testTag = "$identifierPrefix.pair1",
                onClick = { onWinner(if (winner == CourtSide.PAIR1) null else CourtSide.PAIR1) },
            )
            WinnerButton(
                name = pair2,
                isSelected = winner == CourtSide.PAIR2,
                testTag = "$identifierPrefix.pair2",
                onClick = { onWinner(if (winner == CourtSide.PAIR2) null else CourtSide.PAIR2) },
            )
        }
    }
}

/**
 * The RowScope receiver makes `weight(1f)` available, and with both buttons at weight 1 they split
 * the row equally after the 10dp gap.
 */
@Composable
private fun RowScope.WinnerButton(
    name: String,
    isSelected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Clip comes before background so the fill follows the control shape. Padding comes last, so
    // the whole padded box is tappable.
    Box(
        modifier = Modifier
            .weight(1f)
            .defaultMinSize(minHeight = 52.dp)
            .clip(OnePadelLayout.controlShape)
            .background(if (isSelected) colors.onCourt.selectedField else colors.surfaces.grouped)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) colors.actions.selection else colors.details.separator,
                shape = OnePadelLayout.controlShape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .testTag(testTag)
            .semantics { selected = isSelected }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // When selected, the label uses the same selection colour as the border.
        Text(
            text = name,
            style = MaterialTheme.typography.titleSmall,
            color = if (isSelected) colors.actions.selection else colors.content.primary,
        )
    }
}
