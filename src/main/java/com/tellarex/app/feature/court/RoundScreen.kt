package com.tellarex.app.feature.court

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.R
import com.tellarex.app.platform.round.RoundAlarmPlayer
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase

@Composable
fun RoundScreen(
    organizer: OrganizerSession,
    state: OrganizerState,
    roundIndex: Int,
    chrome: CourtChrome,
) {
    // Opening the standings replaces the whole round view until closed. The flag is saveable, so
    // it survives recreation.
    var showStandings by rememberSaveable { mutableStateOf(false) }
    if (showStandings) {
        // Registered only while standings are open, so system back closes them instead of leaving
        // the round.
        BackHandler { showStandings = false }
        StandingsReadOnlyScreen(state.standings, chrome) { showStandings = false }
        return
    }

    val round = state.round(roundIndex)
    val isCurrent = roundIndex == state.currentRoundIndex
    val canAct = isCurrent &&
        (state.phase == TournamentPhase.ROUND_READY || state.phase == TournamentPhase.ROUND_PAUSED)
    // The timer controls start hidden, per round.
    var showTimer by rememberSaveable(roundIndex) { mutableStateOf(false) }
    // When the chrome supplies a live timer coordinator, its state drives the busy flag and the
    // status line; without one the screen runs on the local session only.
    val liveTimer = chrome.liveTimer
    val liveState = liveTimer?.state?.collectAsStateWithLifecycle()?.value
    // Without a live coordinator liveState is null, so busy is false and the controls stay
    // enabled.
    val busy = liveState?.isBusy() == true

    // Back arrow on every round after the first; forward arrow on any round other than the current one.
    CourtScaffold(
        title = stringResource(R.string.common_on_court),
        chrome = chrome,
        actions = {
            if (roundIndex > 0) {
                IconButton({ organizer.scrollBackward() }) { ScrollBackwardGlyph() }
            }
            if (!isCurrent) {
                // Passes the viewed index so the forward step is taken from this round, not from
                // the current one.
                IconButton({ organizer.scrollForwardFromRound(roundIndex) }) { ScrollForwardGlyph() }
            }
        },
    ) { padding ->
        OnePadelPage(padding = padding) {
            RoundHeader(
                roundIndex = roundIndex,
                totalRounds = state.totalRounds,
                label = phaseLabel(roundIndex, state.currentRoundIndex),
            )
            // The toggle always stops the alarm, even on past rounds where canAct is false and the
            // toggle itself does nothing.
            RoundTimer(
                state = state,
                roundIndex = roundIndex,
                round = round,
                canAct = canAct,
                showTimer = showTimer,
                onToggle = {
                    // Toggling the timer dismisses any ringing alarm.
                    RoundAlarmPlayer.stop()
                    if (canAct) showTimer = !showTimer
                },
            )
            // Past rounds never show the live status, even when a coordinator exists.
            if (isCurrent && liveState != null) LiveTimerStatus(liveState)
            // The duration controls only show while toggled open; the round actions don't depend
            // on the toggle.
            if (canAct && showTimer) {
                DurationCard(
                    roundIndex = roundIndex,
                    remaining = state.timeRemaining,
                    // Prefer the live coordinator; fall back to the local session.
                    onDuration = liveTimer?.let { it::setDuration } ?: organizer::setDuration,
                    enabled = !busy,
                )
            }
            if (isCurrent) {
                // liveTimer may be null here; actions are disabled while the coordinator reports
                // busy.
                RoundActions(roundIndex, state, organizer, liveTimer, enabled = !busy)
            }
            // A round index with no round renders no courts instead of failing.
            Courts(matches = round?.matches.orEmpty())
            OnePadelLinkButton(
                text = stringResource(R.string.court_see_standings),
                onClick = { showStandings = true },
                modifier = Modifier.testTag("round.standings"),
                leadingIcon = Icons.Rounded.FormatListNumbered,
            )
            RestingLine(state, round)
        }
    }
}
