/*
 * Two Compose sheets drive the playoff flow from an OrganizerState snapshot. The setup sheet keeps
 * the chosen format and pairing in saveable state and passes both to organizer.startPlayoffs. The
 * live sheet turns the matches of the current stage into a ScoreCapture, edits it through
 * CaptureColumn and ScoreBar, and sends each decided score to organizer.submitPlayoffResult. When
 * no stage is open, it shows the champion or an empty state instead. Private label overloads map
 * the playoff enums to string resources for both sheets.
 */
package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelChoiceList
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.model.PlayoffBracket
import com.tellarex.core.model.PlayoffFormat
import com.tellarex.core.model.PlayoffPairingStrategy
import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState

/** Setup: pick the playoff bracket format and pairing, then draw the bracket. */
@Composable
fun PlayoffSetupSheet(
    organizer: OrganizerSession,
    state: OrganizerState,
    onDismiss: () -> Unit,
) {
    val formats = state.availablePlayoffFormats
    // Defaults to the first offered format, or null when none are offered. rememberSaveable keeps
    // the user's pick across configuration changes.
    var format by rememberSaveable { mutableStateOf(formats.firstOrNull()) }
    var pairing by rememberSaveable { mutableStateOf(PlayoffPairingStrategy.BALANCED) }

    // testTagsAsResourceId exposes the testTag strings, such as "playoff.start", as resource IDs
    // so UI automation can find them.
    OnePadelSheet(onDismiss, Modifier.semantics { testTagsAsResourceId = true }) {
        CourtSheetHeader(
            title = stringResource(R.string.court_playoffs),
            trailing = stringResource(R.string.common_close) to onDismiss,
        )
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = OnePadelLayout.pageMargin)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // With no formats offered, only the explanation is shown, so no bracket can be started
            // from this sheet.
            if (formats.isEmpty()) {
                OnePadelEmptyState(
                    title = stringResource(R.string.court_playoffs),
                    message = stringResource(R.string.court_playoff_not_enough),
                    icon = Icons.Rounded.EmojiEvents,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CourtCaption(stringResource(R.string.court_playoff_format))
                    // label is @Composable, so each label is resolved here during composition and
                    // the choice list's lambda only does a map lookup; the "" fallback covers a
                    // value missing from the map.
                    val formatLabels = formats.associateWith { label(it) }
                    OnePadelChoiceList(formats, format, { format = it }) { formatLabels[it] ?: "" }
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CourtCaption(stringResource(R.string.court_playoff_pairing))
                    // The map is built from every PlayoffPairingStrategy entry, so getValue always
                    // finds its key here.
                    val pairingLabels = PlayoffPairingStrategy.entries.associateWith { label(it) }
                    OnePadelChoiceList(
                        PlayoffPairingStrategy.entries, pairing, { pairing = it },
                    ) { pairingLabels.getValue(it) }
                }
                // The click still dismisses when format is null, but the button is disabled in
                // that case, so a bracket is drawn only with a chosen format.
                OnePadelPrimaryButton(
                    text = stringResource(R.string.court_playoff_start),
                    onClick = {
                        format?.let { organizer.startPlayoffs(it, pairing) }
                        onDismiss()
                    },
                    enabled = format != null,
                    modifier = Modifier.testTag("playoff.start"),
                )
            }
        }
    }
}

/** The live bracket — score the current stage, and watch the champion. */
@Composable
fun PlayoffSheet(
    organizer: OrganizerSession,
    state: OrganizerState,
    onDismiss: () -> Unit,
) {
    val bracket = state.playoffBracket
    val stage = state.currentPlayoffStage
    // The builder makes one ScoreEntry per match of the current stage, seeded with any scores
    // already stored, and yields no entries when either the bracket or the stage is missing.
    val capture = rememberScoreCapture(bracket, stage) {
        val entries = if (bracket != null && stage != null) {
            bracket.matches(stage).map { match ->
                ScoreEntry.of(match.id, match.team1.displayName, match.team2.displayName, match.score1, match.score2)
            }
        } else {
            emptyList()
        }
        // Starts input on the first field of the first match (index 0, pair 1), or with no active
        // field when there is nothing to score.
        ScoreCapture(entries, if (entries.isEmpty()) null else ScoreField(0, isPair1 = true))
    }
    // Saving needs every field filled and no level score. For example, one court at 6–6 keeps the
    // button disabled even if the others are complete.
    val submitEnabled = capture.isComplete() && capture.entries.none { it.isTied }

    OnePadelSheet(onDismiss, Modifier.semantics { testTagsAsResourceId = true }) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CourtSheetHeader(
                title = stringResource(R.string.court_playoffs),
                trailing = stringResource(R.string.common_close) to onDismiss,
            )
            // Each entry's column below is tied to requesters[index], so an entry is matched with
            // its requester by position in capture.entries.
            CaptureColumn(capture, modifier = Modifier.weight(1f)) { requesters ->
                val champion = bracket?.champion
                // Precedence is an open stage first, then a decided champion, then the empty
                // state.
                if (stage != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        OnePadelOverline(label(stage), icon = Icons.Rounded.EmojiEvents)
                        Text(
                            text = stringResource(R.string.court_playoff_enter_result),
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
                            color = OnePadelTheme.colors.headers.title,
                        )
                    }
                    capture.entries.forEachIndexed { index, entry ->
                        Column(
                            modifier = Modifier.bringIntoViewRequester(requesters[index]),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Courts are numbered from one, so entry index 0 is labelled court 1.
                            CourtCaption(stringResource(R.string.court_court_n, index + 1))
                            MatchScoreRows(capture, index, testTagPrefix = "playoff.score")
                            // The warning sits under the level match itself, which tells the user
                            // why saving is blocked.
                            if (entry.isTied) TieRefused()
                        }
                    }
                } else if (champion != null) {
                    // Merging descendants lets accessibility services read the overline and the
                    // champion's name as one item.
                    OnePadelCard(Modifier.semantics(mergeDescendants = true) {}) {
                        OnePadelOverline(stringResource(R.string.court_playoff_champions))
                        Text(
                            text = champion.displayName,
                            modifier = Modifier.padding(top = 6.dp),
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                            color = OnePadelTheme.colors.actions.selection,
                        )
                    }
                } else {
                    OnePadelEmptyState(
                        title = stringResource(R.string.court_playoffs),
                        message = stringResource(R.string.court_playoff_not_enough),
                        icon = Icons.Rounded.EmojiEvents,
                    )
                }
                // Earlier results are listed in every branch once a bracket exists, including
                // below the champion card.
                if (bracket != null) PlayedStages(bracket, stage)
            }

            if (stage != null) {
                // The score bar exists only while a stage is open; the values it picks go to
                // capture.writeFillingGaps.
                ScoreBar(testTagPrefix = "playoff.picker", onValue = capture::writeFillingGaps) {
                    OnePadelPrimaryButton(
                        text = stringResource(R.string.court_save_changes),
                        onClick = {
                            capture.entries.forEach { entry ->
                                val left = entry.value1
                                val right = entry.value2
                                // Entries with a missing side or a level score are skipped. Since
                                // the button is enabled only when every entry is complete and not
                                // level, each match is submitted once per press, in court order.
                                // The sheet stays open afterwards.
                                if (left != null && right != null && left != right) {
                                    organizer.submitPlayoffResult(entry.id, score1 = left, score2 = right)
                                }
                            }
                        },
                        enabled = submitEnabled,
                        modifier = Modifier.testTag("playoff.submit"),
                    )
                }
            }
        }
    }
}

/** A knockout match can't end level. */
@Composable
private fun TieRefused() {
    // The warning icon has no content description because the text next to it carries the message.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = OnePadelTheme.colors.states.error,
        )
        Text(
            text = stringResource(R.string.court_playoff_tie),
            style = MaterialTheme.typography.labelLarge,
            color = OnePadelTheme.colors.states.error,
        )
    }
}

/** Read-only results for the stages already played, other than the current one. */
@Composable
private fun PlayedStages(bracket: PlayoffBracket, current: PlayoffRoundStage?) {
    // The current stage is dropped because it is already shown as editable above, so it is not
    // listed twice.
    val played = bracket.playedStages.filter { it != current }
    // Nothing is drawn, not even the section header, until another stage has been played.
    if (played.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        OnePadelSectionHeader(stringResource(R.string.court_playoff_played))
        played.forEach { stage ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CourtCaption(label(stage))
                // A missing score shows as a dash. For example, team A with 6 and team B with no
                // score reads "A  6 – —  B".
                bracket.matches(stage).forEach { match ->
                    Text(
                        text = "${match.team1.displayName}  ${match.score1 ?: "—"} – ${match.score2 ?: "—"}  ${match.team2.displayName}",
                        style = MaterialTheme.typography.bodyMedium.tabular(),
                        color = OnePadelTheme.colors.content.secondary,
                    )
                }
            }
        }
    }
}

/**
 * Format label for the setup choice list. The when has no else branch, so adding a PlayoffFormat
 * value fails to compile until it gets a string here.
 */
@Composable
private fun label(format: PlayoffFormat): String = when (format) {
    PlayoffFormat.FINAL_ONLY -> stringResource(R.string.court_playoff_final_only)
    PlayoffFormat.SEMI_FINAL -> stringResource(R.string.court_playoff_semi_final)
    PlayoffFormat.QUARTER_FINAL -> stringResource(R.string.court_playoff_quarter_final)
}

/**
 * Stage label used for the live stage overline and the played-stage captions, exhaustive over
 * PlayoffRoundStage in the same way.
 */
@Composable
private fun label(stage: PlayoffRoundStage): String = when (stage) {
    PlayoffRoundStage.QUARTERFINAL -> stringResource(R.string.court_playoff_quarterfinal)
    PlayoffRoundStage.SEMIFINAL -> stringResource(R.string.court_playoff_semifinal)
    PlayoffRoundStage.FINAL -> stringResource(R.string.court_playoff_final)
}

/**
 * Pairing label for the setup sheet; every PlayoffPairingStrategy entry needs a branch here for
 * the getValue lookup to succeed.
 */
@Composable
private fun label(strategy: PlayoffPairingStrategy): String = when (strategy) {
    PlayoffPairingStrategy.BALANCED -> stringResource(R.string.court_playoff_balanced)
    PlayoffPairingStrategy.TOP_DOWN -> stringResource(R.string.court_playoff_top_down)
}
