/*
 * Shows a bottom sheet that lists the standings tiebreak criteria in their current order. Each row
 * has a 1-based rank, a label, and up and down arrow buttons. The criteria come from the
 * OrganizerState that is passed in. An arrow press calls move, which builds a reordered copy and
 * sends it to OrganizerSession.setStandingsTiebreakOrder, so the sheet keeps no order of its own
 * and shows the new order only when a new state reaches it. The Done action and dismissing the
 * sheet both call onDismiss.
 */
package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.StandingsCriterion
import com.tellarex.engine.StandingsTiebreakOrder

/** Reorder the court's standings tiebreak criteria. */
@Composable
fun TiebreakSheet(organizer: OrganizerSession, state: OrganizerState, onDismiss: () -> Unit) {
    val colors = OnePadelTheme.colors
    // The click handlers below use this list, so each reorder is worked out from the order shown
    // on screen.
    val criteria = state.standingsTiebreakOrder.criteria

    OnePadelSheet(
        onDismiss = onDismiss,
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        content = {
            CourtSheetHeader(
                stringResource(R.string.court_tiebreak_order),
                trailing = stringResource(R.string.common_done) to onDismiss,
            )
            Column(Modifier.navigationBarsPadding().padding(horizontal = OnePadelLayout.pageMargin).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = stringResource(R.string.court_tiebreak_explain),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.content.secondary,
                )
                // The index i sets the rank text, decides which arrows are enabled, and is passed
                // to move.
                criteria.forEachIndexed { i, criterion ->
                    Row(
                        modifier = Modifier.testTag("standings.tiebreak.${criterion.rawValue}"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            (i + 1).toString(),
                            style = tabular(MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)),
                            color = colors.actions.selection,
                            modifier = Modifier.widthIn(min = 24.dp),
                        )
                        Text(
                            label(criterion),
                            style = MaterialTheme.typography.bodyLarge,
                            color = colors.content.primary,
                            modifier = Modifier.weight(1f),
                        )
                        // Both arrow buttons share this one colors object.
                        val buttonColors = IconButtonDefaults.iconButtonColors(contentColor = colors.details.icon)
                        IconButton(
                            onClick = { move(criteria, organizer, i, -1) },
                            enabled = i > 0,
                            colors = buttonColors,
                        ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = null) }
                        IconButton(
                            onClick = { move(criteria, organizer, i, 1) },
                            enabled = i < criteria.lastIndex,
                            colors = buttonColors,
                        ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) }
                    }
                }
            }
        },
    )
}

/**
 * Moves one criterion by delta places through a remove and reinsert, which for a delta of ±1 swaps
 * it with its neighbour. For example, [POINTS, WINS, DIFF] with i=2 and delta=-1 gives next=1,
 * becomes [POINTS, WINS] after removal, then [POINTS, DIFF, WINS].
 */
private fun move(list: List<StandingsCriterion>, session: OrganizerSession, i: Int, delta: Int) {
    val next = i + delta
    // A target outside the list, such as i=0 with delta=-1, returns without calling the session.
    if (next !in list.indices) return
    // Works on a copy so the list read from state is left unchanged.
    val mutable = list.toMutableList()
    val item = mutable.removeAt(i)
    mutable.add(next, item)
    session.setStandingsTiebreakOrder(StandingsTiebreakOrder(mutable))
}

/**
 * This is Composable because stringResource needs composition. The when has no else, so it must
 * cover every StandingsCriterion value to compile.
 */
@Composable
private fun label(criterion: StandingsCriterion): String = when (criterion) {
    StandingsCriterion.POINTS -> stringResource(R.string.court_criterion_points)
    StandingsCriterion.WINS -> stringResource(R.string.court_criterion_wins)
    StandingsCriterion.DIFF -> stringResource(R.string.court_criterion_diff)
}
