package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.platform.round.RoundAlarmPlayer
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.live.LiveTimerCoordinator
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase

@Composable
private fun RoundActions(
    roundIndex: Int,
    state: OrganizerState,
    session: OrganizerSession,
    coordinator: LiveTimerCoordinator?,
    enabled: Boolean,
) {
    val phase = state.phase
    val isActive = phase == TournamentPhase.ROUND_ACTIVE
    // ROUND_READY is excluded so a round not yet started still shows Start even when timeRemaining
    // is zero or negative.
    val isRoundOver = state.timeRemaining <= 0 && phase != TournamentPhase.ROUND_READY
    // Ending the round silences the alarm and moves on to result input.
    val onEndRound =
        remember(coordinator, session) {
            {
                // The alarm is stopped before any state change on every path, including the
                // fallback without a coordinator.
                RoundAlarmPlayer.stop()
                // With no coordinator, the session is driven directly.
                if (coordinator != null) coordinator.endRound() else session.skipToResultInput()
            }
        }

    // When the round is over (or we're still in RESULT_INPUT), show only the
    // primary "Enter scores" action.
    if (phase == TournamentPhase.RESULT_INPUT || isRoundOver) {
        // Not gated by enabled, so scores can always be entered. It shares the end-round test tag
        // because only one of the two buttons is ever shown.
        OnePadelPrimaryButton(
            text = stringResource(R.string.court_enter_scores),
            onClick = onEndRound,
            modifier = Modifier.testTag("round.end.$roundIndex"),
            leadingIcon = Icons.Rounded.Edit,
        )
        // Returning early also skips AddMinuteButton, so no extra minute can be added once the
        // round is over.
        return
    }

    // Start/pause and end round, followed by the +1 minute button.
    val startPauseLabel =
        stringResource(
            when (phase) {
                TournamentPhase.ROUND_ACTIVE -> R.string.court_pause
                TournamentPhase.ROUND_PAUSED -> R.string.court_resume
                else -> R.string.court_start_round
            }
        )
    // Keyed on isActive so the lambda is rebuilt when the phase flips; a stale capture would start
    // the timer when the button reads Pause.
    val onStartPause =
        remember(coordinator, isActive, session) {
            {
                RoundAlarmPlayer.stop()
                if (coordinator == null) {
                    if (isActive) session.pauseTimer() else session.startTimer()
                } else {
                    if (isActive) coordinator.pause() else coordinator.startOrResume()
                }
            }
        }
    val startPauseIcon = if (isActive) Icons.Rounded.Pause else Icons.Rounded.PlayArrow
    // Pausing is the secondary action; starting or resuming is the primary one.
    val startPause: @Composable (Modifier) -> Unit = { m ->
        val startPauseModifier = m.testTag("round.startPause.$roundIndex")
        if (isActive) {
            OnePadelSecondaryButton(
                text = startPauseLabel,
                onClick = onStartPause,
                modifier = startPauseModifier,
                enabled = enabled,
                leadingIcon = startPauseIcon,
            )
        } else {
            OnePadelPrimaryButton(
                text = startPauseLabel,
                onClick = onStartPause,
                modifier = startPauseModifier,
                enabled = enabled,
                leadingIcon = startPauseIcon,
            )
        }
    }
    val endRound: @Composable (Modifier) -> Unit = { m ->
        OnePadelSecondaryButton(
            text = stringResource(R.string.court_end_round),
            onClick = onEndRound,
            modifier = m.testTag("round.end.$roundIndex"),
            enabled = enabled,
        )
    }

    // Large text stacks the buttons vertically, so the equal-width weights are not applied.
    if (isAccessibilityTextSize()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            startPause(Modifier)
            endRound(Modifier)
        }
    } else {
        // Equal widths by weight; both buttons fill the row's intrinsic height so they line up.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            startPause(Modifier.weight(1f).fillMaxHeight())
            endRound(Modifier.weight(1f).fillMaxHeight())
        }
    }
    // Shown below either layout, but only while the round is ready, active or paused.
    AddMinuteButton(roundIndex, state, session, coordinator, enabled)
}
