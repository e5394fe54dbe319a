package com.tellarex.app.feature.court

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelCounterKey
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.engine.KOCCourt

/**
 * The King of the Court session page: the session clock, one card per court where the result is
 * entered, and the waiting queue. A paused session is resumed here; it can be finished early.
 */
@Composable
fun KOCSessionScreen(organizer: OrganizerSession, state: OrganizerState, chrome: CourtChrome) {
    var showStandings by rememberSaveable { mutableStateOf(false) }
    // One draft per court index; a recorded result clears its court's draft.
    val drafts = rememberSaveable(saver = KOCDraft.MapSaver) { mutableStateMapOf<Int, KOCDraft>() }
    if (showStandings) {
        BackHandler { showStandings = false }
        StandingsReadOnlyScreen(state.standings, chrome) { showStandings = false }
        return
    }
    var finishDialog by rememberSaveable { mutableStateOf(false) }
    val paused = state.phase == TournamentPhase.SESSION_PAUSED
    val term = stringResource(R.string.common_term_one)

    CourtScaffold(
        title = stringResource(R.string.court_session),
        chrome = chrome,
        bottomBar = {
            CourtBottomBar {
                if (paused) {
                    OnePadelPrimaryButton(
                        text = stringResource(R.string.court_resume_session),
                        onClick = organizer::resumeKOCSession,
                        modifier = Modifier.testTag("session.resume"),
                    )
                }
                OnePadelSecondaryButton(
                    text = stringResource(R.string.court_finish_session),
                    onClick = { finishDialog = true },
                    modifier = Modifier.testTag("session.finish"),
                )
            }
        },
    ) { padding ->
        OnePadelPage(padding = padding) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OnePadelOverline(stringResource(R.string.court_round_time), icon = Icons.Rounded.Timer)
                val clockColor = if (paused) OnePadelTheme.colors.onCourt.timerPaused else OnePadelTheme.colors.onCourt.timer
                CourtClockText(state.timeRemaining, clockColor)
                state.error?.courtMessage()?.let {
                    OnePadelStatusLabel(it, icon = Icons.Rounded.Warning, kind = OnePadelStatusKind.Error)
                }
            }
            state.kocCourts.forEachIndexed { index, court ->
                val draft = drafts[index] ?: KOCDraft()
                SessionCourt(
                    index = index,
                    court = court,
                    draft = draft,
                    enabled = !paused,
                    onDraft = { drafts[index] = it },
                    onRecord = {
                        val winner = draft.winner
                        val score1 = draft.value1
                        val score2 = draft.value2
                        if (winner != null && score1 != null && score2 != null) {
                            organizer.submitKOCMatchResult(index, winner, score1, score2)
                            drafts.remove(index)
                        }
                    },
                )
            }
            if (state.kocWaitingQueue.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.setup_queue_label, state.kocWaitingQueue.joinToString(", ") { it.name }),
                    style = MaterialTheme.typography.bodyMedium,
                    color = OnePadelTheme.colors.content.secondary,
                )
            }
            OnePadelLinkButton(
                text = stringResource(R.string.court_see_standings),
                onClick = { showStandings = true },
                modifier = Modifier.testTag("session.standings"),
                icon = Icons.Rounded.FormatListNumbered,
            )
        }
    }

    if (finishDialog) {
        OnePadelConfirmDialog(
            title = stringResource(R.string.court_finish_session),
            confirmLabel = stringResource(R.string.court_finish),
            onConfirm = {
                finishDialog = false
                organizer.finishKOCSessionEarly()
            },
            onDismiss = { finishDialog = false },
            message = stringResource(R.string.court_tournament_will_end, term),
            confirmColor = OnePadelTheme.colors.states.warning,
            testTag = "session.finish.confirm",
        )
    }
}

/** One court: both pairs with their point counters, the winner choice and the record button. */
@Composable
private fun SessionCourt(
    index: Int,
    court: KOCCourt,
    draft: KOCDraft,
    enabled: Boolean,
    onDraft: (KOCDraft) -> Unit,
    onRecord: () -> Unit,
) {
    val pair1 = court.pair1.pairName()
    val pair2 = court.pair2.pairName()
    OnePadelCard(Modifier.testTag("session.court.$index")) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CourtCaption(stringResource(R.string.court_court_n, index + 1))
            PairCounter(pair1, draft.text1, enabled, "session.score.$index.1") { onDraft(draft.adjusted(true, it)) }
            PairCounter(pair2, draft.text2, enabled, "session.score.$index.2") { onDraft(draft.adjusted(false, it)) }
            WinnerPicker(pair1, pair2, "session.winner.$index", draft.winner) { onDraft(draft.copy(winner = it)) }
            OnePadelPrimaryButton(
                text = stringResource(R.string.court_record_result),
                onClick = onRecord,
                modifier = Modifier.testTag("session.record.$index"),
                enabled = enabled && draft.isReady,
            )
        }
    }
}

/** A pair's name with its points and the keys that take one off or add one. */
@Composable
private fun PairCounter(name: String, text: String, enabled: Boolean, testTag: String, onDelta: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = OnePadelTheme.colors.content.primary,
        )
        OnePadelCounterKey(
            icon = Icons.Rounded.Remove,
            description = stringResource(R.string.court_subtract_point),
            enabled = enabled,
            testTag = "$testTag.minus",
        ) { onDelta(-1) }
        Text(
            text = text.ifEmpty { "—" },
            style = tabular(MaterialTheme.typography.titleLarge),
            color = OnePadelTheme.colors.onCourt.marker,
        )
        OnePadelCounterKey(
            icon = Icons.Rounded.Add,
            description = stringResource(R.string.court_add_point),
            enabled = enabled,
            testTag = "$testTag.plus",
        ) { onDelta(1) }
    }
}
