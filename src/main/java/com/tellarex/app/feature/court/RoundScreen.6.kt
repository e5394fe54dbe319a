package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.platform.round.RoundAlarmPlayer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelPairLabel
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.live.LiveTimerCoordinator
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.engine.Match

@Composable
private fun AddMinuteButton(
    roundIndex: Int,
    state: OrganizerState,
    organizer: OrganizerSession,
    liveTimer: LiveTimerCoordinator?,
    enabled: Boolean,
) {
    // A running round only takes an extra minute while more than five seconds are left.
    val canAddMinute =
        when (state.phase) {
            TournamentPhase.ROUND_ACTIVE ->
                state.timeRemaining * 1000L > 5_000L
            TournamentPhase.ROUND_PAUSED -> true
            else -> false
        }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val announceAlarmDismissed = stringResource(R.string.court_add_minute_spoken)
    OnePadelSecondaryButton(
        text = stringResource(R.string.court_add_minute),
        onClick = {
            RoundAlarmPlayer.stop()
            if (liveTimer != null) {
                // When a live timer coordinator is present, it handles the extra minute and the
                // organizer timers are left untouched.
                liveTimer.addTime(60)
            } else if (state.phase == TournamentPhase.ROUND_ACTIVE) {
                // A running round moves its expected end 60,000 ms later; without an expected end
                // the click changes nothing.
                state.roundExpectedEndEpochMillis?.let { base ->
                    organizer.applyRunningTimer(base + 60_000L)
                }
            } else {
                // A paused round stores the new remaining time in milliseconds, for example 30 s
                // left becomes 90,000 ms.
                organizer.applyPausedTimer(state.timeRemaining * 1000L + 60_000L)
            }
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("round.addMinute.$roundIndex")
                .semantics { contentDescription = announceAlarmDismissed },
        enabled = enabled && canAddMinute,
    )
}

@Composable
private fun Courts(matches: List<Match>) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnePadelSectionHeader(stringResource(R.string.court_courts))
        matches.forEachIndexed { i, match ->
            OnePadelCard(Modifier.semantics(mergeDescendants = true) {}) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = stringResource(R.string.court_court_n, i + 1),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.details.metadata,
                    )
                    OnePadelPairLabel(match.pair1.map { it.face() })
                    Text(
                        text = stringResource(R.string.setup_versus),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.details.metadata,
                    )
                    OnePadelPairLabel(match.pair2.map { it.face() })
                }
            }
        }
    }
}
