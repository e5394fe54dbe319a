/*
 * Renders the score-capture screen for one round, keeping the typed scores in a ScoreCapture built
 * from the round's matches by scoreEntries. Every change to the entries is pushed to the live
 * publisher as a provisional capture, and saving clears it before handing the scores to the
 * organizer. Whether a tied court blocks saving depends on the format and on
 * keepsLevelScoreWithChosenWinner: a tie either shows a winner picker or a question asking for a
 * decisive result. CaptureColumn owns one bring-into-view requester per court and scrolls to
 * whichever entry is selected. The overflow menu only flips saved flags, which in turn show the
 * finish dialog or the correction sheet.
 */
package com.tellarex.app.feature.court

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.SportsScore
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelPageStack
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.live.LiveCaptureScore
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.engine.Round

/**
 * Score capture for one round, with a menu for going back, correcting the previous round and finishing early.
 */
@Composable
fun ResultsScreen(organizer: OrganizerSession, state: OrganizerState, roundIndex: Int, chrome: CourtChrome) {
    // scoreEntries accepts a null round, so a missing round yields a screen with no courts rather
    // than a crash.
    val round = state.round(roundIndex)
    // The initializer fills the entries from the round and starts the selection at whatever
    // nextEmptyField returns, which may be null.
    val capture = rememberScoreCapture(round) {
        ScoreCapture(scoreEntries(round), null).apply { selected = nextEmptyField() }
    }
    // Keyed on the entries list, so the effect reruns each time it changes. It republishes every
    // court as its id mapped to both values, and does nothing when there is no live publisher.
    LaunchedEffect(capture.entries) {
        chrome.livePublisher?.updateProvisionalCapture(
            capture.entries.associate { it.id to LiveCaptureScore(it.value1, it.value2) },
        )
    }
    // Only formats that need a winner ever treat a level score as a problem.
    val requiresWinner = requiresWinner(state.selectedFormat)
    val keepsLevelScore = state.keepsLevelScoreWithChosenWinner
    // A tied court blocks saving unless the level score is kept and a winner has been picked. For
    // example, at 3-3 with keepsLevelScore false the court stays unresolved even with a winner
    // set; with it true and a winner chosen, it counts as resolved.
    val hasUnresolvedWinner =
        requiresWinner && capture.entries.any { it.isTied && !(keepsLevelScore && it.winner != null) }
    val canSubmit = capture.isComplete() && !hasUnresolvedWinner
    // Finishing early is offered only on the round currently being played and never once the
    // tournament is finished.
    val canFinish = roundIndex == state.currentRoundIndex && state.phase != TournamentPhase.FINISHED
    // Both flags are saveable, so an open dialog or correction sheet survives configuration
    // changes; a null target means no sheet.
    var finishDialog by rememberSaveable { mutableStateOf(false) }
    var correctingRound by rememberSaveable { mutableStateOf<Int?>(null) }
    val term = stringResource(R.string.common_term_one)
    CourtScaffold(
        title = stringResource(R.string.court_results),
        chrome = chrome,
        actions = {
            MoreMenu(
                roundIndex = roundIndex,
                canCorrectPrevious = roundIndex > 0,
                canFinish = canFinish,
                onBack = organizer::scrollBack,
                onCorrectPrevious = { correctingRound = roundIndex - 1 },
                onFinish = { finishDialog = true },
            )
        },
        bottomBar = {
            ScoreBar("results.picker.$roundIndex", capture::writeFillingGaps) {
                // Saving is enabled only when every field is filled and no tied court is left
                // unresolved.
                OnePadelPrimaryButton(
                    stringResource(R.string.court_save_results),
                    onClick = {
                        // Clear the provisional live capture before the round is submitted.
                        chrome.livePublisher?.clearProvisionalCapture()
                        organizer.submitResults(capture.scores, roundIndex)
                    },
                    enabled = canSubmit,
                    modifier = Modifier.testTag("results.submit.$roundIndex"),
                )
            }
        },
    ) { pad ->
        CaptureColumn(capture, Modifier.padding(pad)) { requesters ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The round number is shown one-based against the total, so index 0 of 8 reads as
                // round 1 of 8.
                OnePadelOverline(
                    stringResource(R.string.court_round_of, roundIndex + 1, state.totalRounds),
                    icon = Icons.Rounded.EditNote,
                )
                // A null error or a null court message renders nothing here.
                state.error?.courtMessage()?.let {
                    // Organizer errors are shown above the courts.
                    OnePadelStatusLabel(it, icon = Icons.Rounded.Warning, kind = OnePadelStatusKind.Error)
                }
            }
            // The requesters list is built with one item per entry, so indexing it by the entry
            // index stays in step as long as the court count is unchanged.
            capture.entries.forEachIndexed { index, entry ->
                Column(
                    Modifier
                        .bringIntoViewRequester(requesters[index])
                        .fillMaxWidth()
                        .background(OnePadelTheme.colors.surfaces.grouped, OnePadelLayout.cardShape)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CourtCaption(stringResource(R.string.court_court_n, index + 1))
                    MatchScoreRows(capture, index, testTagPrefix = "results.score.$roundIndex", versus = true)
                    // With keepsLevelScore the score may stay level and the user picks the winner
                    // directly. Otherwise only a question is shown, and the court stays unresolved
                    // until the scores stop being tied.
                    if (requiresWinner && entry.isTied) {
                        if (keepsLevelScore) {
                            WinnerPicker(
                                entry.pair1,
                                entry.pair2,
                                "results.winner.$roundIndex.$index",
                                entry.winner,
                            ) { capture.chooseWinner(index, it) }
                        } else {
                            TieQuestion(entry)
                        }
                    }
                }
            }
        }
    }
    // Confirming ends the tournament with the scores as currently captured, including any
    // still-empty fields. Dismissing only closes the dialog.
    if (finishDialog) {
        OnePadelConfirmDialog(
            title = stringResource(R.string.court_finish_here, term),
            message = stringResource(R.string.court_end_with_these_results),
            onConfirm = { organizer.finishTournamentEarly(capture.scores) },
            onDismiss = { finishDialog = false },
            confirmLabel = stringResource(R.string.court_tournament_will_end, term),
            confirmColor = OnePadelTheme.colors.states.warning,
            containerColor = OnePadelTheme.colors.surfaces.raised,
        )
    }
    // The sheet edits the round before this one, and its dismiss callback clears the target, which
    // removes the sheet.
    correctingRound?.let { target ->
        CorrectionSheet(organizer, state, target) { correctingRound = null }
    }
}

/** Overflow menu with the secondary actions of the capture screen. */
@Composable
private fun MoreMenu(
    roundIndex: Int,
    canCorrectPrevious: Boolean,
    canFinish: Boolean,
    onBack: () -> Unit,
    onCorrectPrevious: () -> Unit,
    onFinish: () -> Unit,
) {
    // Plain remember, so the menu comes back closed after a configuration change.
    var open by remember { mutableStateOf(false) }
    val term = stringResource(R.string.common_term_one)
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { open = true }, modifier = Modifier.testTag("results.more.$roundIndex")) {
            Icon(Icons.Rounded.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each row closes the menu before running its action, and applies the same tint to its
            // label and icon.
            val item: @Composable (String, ImageVector, String, Color, () -> Unit) -> Unit =
                { label, icon, tag, tint, action ->
                    DropdownMenuItem(
                        text = { Text(label, color = tint) },
                        onClick = {
                            open = false
                            action()
                        },
                        leadingIcon = { Icon(icon, null, tint = tint) },
                        modifier = Modifier.testTag(tag),
                    )
                }
            val neutral = OnePadelTheme.colors.content.primary
            // Going back is always offered, whatever the round.
            item(stringResource(R.string.court_back_to_round), Icons.AutoMirrored.Rounded.Undo, "results.back.$roundIndex", neutral, onBack)
            // Correction targets roundIndex minus one, so it is hidden on the first round, where
            // no earlier round exists.
            if (canCorrectPrevious) {
                item(stringResource(R.string.court_correct_previous), Icons.Rounded.EditNote, "results.correctPrevious.$roundIndex", neutral, onCorrectPrevious)
            }
            if (canFinish) {
                // The finish action is set apart by a divider and tinted with the warning colour
                // because it ends the tournament.
                HorizontalDivider(color = OnePadelTheme.colors.details.separator)
                item(
                    stringResource(R.string.court_finish_here, term),
                    Icons.Rounded.SportsScore,
                    "results.finishHere.$roundIndex",
                    OnePadelTheme.colors.states.warning,
                    onFinish,
                )
            }
        }
    }
}

/**
 * Scrollable content column of a score-capture screen. [content] receives one bring-into-view
 * requester per court, so the selected entry is scrolled into view.
 */
@Composable
fun CaptureColumn(
    capture: ScoreCapture,
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.(List<BringIntoViewRequester>) -> Unit,
) {
    // Requesters are rebuilt only when the number of courts changes, not on every score edit.
    val requesters = remember(capture.entries.size) { capture.entries.indices.map { BringIntoViewRequester() } }
    // bringIntoView suspends, so it runs in an effect keyed on the selection. getOrNull skips a
    // selected entry index that has no requester.
    LaunchedEffect(capture.selected) {
        capture.selected?.let { requesters.getOrNull(it.entry)?.bringIntoView() }
    }
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The page stack lays out the caller's content and passes it the requester list.
        OnePadelPageStack { content(requesters) }
    }
}

/** Small court caption above a score-entry pair. */
@Composable
fun CourtCaption(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = OnePadelTheme.colors.details.metadata,
    )
}

/**
 * Explains why a tied court cannot be saved in formats that need a winner but do not keep the
 * level score. mergeDescendants makes accessibility services read the icon, title and message as a
 * single item.
 */
@Composable
private fun TieQuestion(entry: ScoreEntry) {
    val colors = OnePadelTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon is decorative, with no content description, since the title beside it
            // carries the meaning.
            Icon(Icons.AutoMirrored.Rounded.HelpOutline, null, tint = colors.states.confirmed, modifier = Modifier.size(18.dp))
            Text(
                stringResource(R.string.court_needs_winner_title),
                style = MaterialTheme.typography.titleSmall,
                color = colors.states.confirmed,
            )
        }
        // The message names both pairs, so the user knows which match needs a decisive score.
        Text(
            stringResource(R.string.court_needs_winner_message, entry.pair1, entry.pair2),
            style = MaterialTheme.typography.bodySmall,
            color = colors.content.secondary,
        )
    }
}

/** Maps an engine round to score entries, one per match. */
fun scoreEntries(round: Round?): List<ScoreEntry> =
    round?.matches.orEmpty().map { m ->
        ScoreEntry.of(m.id, m.pair1.pairName(), m.pair2.pairName(), m.scoresPair1, m.scoresPair2, m.winnerSide)
    }
