package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState

/**
 * The editable correction sheet. The organizer edits the scores of a round and either saves them
 * (after an impact confirmation) or cancels.
 *
 * When the session keeps the level score with a chosen winner
 * ([OrganizerState.keepsLevelScoreWithChosenWinner]), every tied court shows a [WinnerPicker], and
 * Save stays disabled while any tied court has no winner.
 */
@Composable
fun CorrectionSheet(
    organizer: OrganizerSession,
    state: OrganizerState,
    roundIndex: Int,
    onDismiss: () -> Unit,
) {
    val round = state.round(roundIndex)
    // The capture is built from the round's score entries and re-created when the round changes.
    val capture = rememberScoreCapture(round) {
        ScoreCapture(scoreEntries(round), ScoreField(0, true))
    }
    // Saveable, so an open confirmation survives a configuration change. The entered scores are
    // kept only as far as rememberScoreCapture keeps them.
    val confirmVisible = rememberSaveable { mutableStateOf(false) }
    // Drives the per-court winner picker and the "a tied court needs a winner" gate on Save.
    val keepsLevelScore = state.keepsLevelScoreWithChosenWinner
    // Resolved once so the card and the confirmation dialog show the same impact text.
    val impact = stringResource(R.string.court_correction_impact)

    // Exposes the test tags below as resource IDs so UI automation outside Compose can find them
    // by ID.
    OnePadelSheet(onDismiss, Modifier.semantics { testTagsAsResourceId = true }) {
        // Header, then the scrolling court lane, then the score bar with the Save button.
        Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The round index is zero-based and is shown one-based, so round 0 reads as round 1.
            CourtSheetHeader(
                stringResource(R.string.court_round_n, roundIndex + 1),
                stringResource(R.string.common_cancel) to onDismiss,
            )
            CaptureColumn(
                capture,
                Modifier.weight(1f),
            ) { requesters ->
                // Warning card: saving replaces the recorded score.
                OnePadelCard(modifier = Modifier.semantics(mergeDescendants = true) {}) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // There is no content description because the heading next to the icon
                            // says the same thing. The card merges them into one accessibility
                            // node.
                            Icon(
                                Icons.Rounded.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = OnePadelTheme.colors.states.confirmed,
                            )
                            Text(
                                stringResource(R.string.court_correction_heading),
                                color = OnePadelTheme.colors.states.confirmed,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                        Text(
                            text = impact,
                            color = OnePadelTheme.colors.content.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Each court is looked up in the requesters by its index, so the requesters must
                // cover every entry in the capture.
                capture.entries.forEachIndexed { courtIndex, entry ->
                    // One block per court; the requester lets the lane scroll it into view.
                    Column(
                        Modifier.bringIntoViewRequester(requesters[courtIndex]),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Court numbers are also shown one-based.
                        CourtCaption(stringResource(R.string.court_court_n, courtIndex + 1))
                        // The tag prefix includes the round index, so score rows in different
                        // rounds get different tags.
                        MatchScoreRows(capture, courtIndex, "correction.score.$roundIndex")
                        // The winner picker appears only on a tied court of a session that keeps the level score.
                        if (keepsLevelScore && entry.isTied) {
                            WinnerPicker(
                                entry.pair1,
                                entry.pair2,
                                "correction.winner.$roundIndex.$courtIndex",
                                entry.winner,
                                { pair -> capture.chooseWinner(courtIndex, pair) },
                            )
                        }
                    }
                }
            }
            ScoreBar(
                "correction.picker.$roundIndex",
                remember(capture) { capture::writeInOrder },
            ) {
                // Save needs every court set and, when the level score is kept, no tie without a winner.
                val canSave = capture.isComplete() && !(keepsLevelScore && capture.hasTieWithoutWinner)
                // The button stays visible while disabled, and a tap only opens the confirmation
                // and saves nothing by itself.
                OnePadelPrimaryButton(
                    stringResource(R.string.court_save_changes),
                    { confirmVisible.value = true },
                    Modifier.testTag("correction.save.$roundIndex"),
                    canSave,
                )
            }
        }
    }

    // Confirming writes the scores and closes the sheet; dismissing only hides the dialog.
    if (confirmVisible.value) {
        OnePadelConfirmDialog(
            stringResource(R.string.court_correction_title),
            stringResource(R.string.court_save_changes),
            {
                // The scores are read when the organizer confirms, so edits made while the dialog
                // was closed are included. The sheet closes only after the results are submitted.
                organizer.submitResults(capture.scores, roundIndex)
                onDismiss()
            },
            { confirmVisible.value = false },
            impact,
            containerColor = OnePadelTheme.colors.surfaces.raised,
        )
    }
}
