package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.live.LiveTimerUiState
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.Round

// This file holds one slice of the round screen's top-level functions: the resting-players line
// and the live timer status. It relies on LiveCountdown, declared elsewhere in this file:
//   private fun LiveCountdown(pending: LiveTimerUiState.Pending)

@Composable
private fun RestingLine(state: OrganizerState, round: Round?) {
    round ?: return
    val idx = state.rounds.indexOfFirst { it.id == round.id }
    // In ladder format the resting list is the queue for this round's position in state.rounds. If
    // the round isn't in that list (idx is -1), it falls back to players missing from every match.
    val resting =
        if (state.isKOCLadderFormat && idx >= 0) state.ladderQueue(idx)
        else {
            // Players are matched by id across both pairs of every match, so resting is everyone
            // in state.players whose id never appears.
            val playing = round.matches.flatMap { it.pair1 + it.pair2 }.map { it.id }.toSet()
            state.players.filter { it.id !in playing }
        }
    // Nothing is shown when nobody is resting.
    if (resting.isEmpty()) return
    val names = resting.joinToString(", ") { it.name }
    val text =
        if (state.isKOCLadderFormat) stringResource(R.string.setup_queue_label, names)
        else stringResource(R.string.court_resting, names)
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = OnePadelTheme.colors.content.secondary,
    )
}

@Composable
private fun LiveTimerStatus(state: LiveTimerUiState) {
    // Returning early avoids composing an empty Column when there is neither a countdown nor a
    // notice.
    if (state.countdown == null && state.notice == null) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        state.countdown?.let { LiveCountdown(it) }
        state.notice?.let { notice ->
            when (notice) {
                // Only the locked notice is a polite live region, so accessibility services
                // announce it when it appears without interrupting.
                LiveTimerUiState.Notice.Locked ->
                    OnePadelStatusLabel(
                        text = stringResource(R.string.court_live_locked),
                        icon = Icons.Rounded.Lock,
                        kind = OnePadelStatusKind.Pending,
                        modifier = Modifier.testTag("round.live.locked").semantics { liveRegion = LiveRegionMode.Polite },
                    )
                LiveTimerUiState.Notice.Offline ->
                    OnePadelStatusLabel(
                        text = stringResource(R.string.court_live_offline),
                        icon = Icons.Rounded.WifiOff,
                        kind = OnePadelStatusKind.Pending,
                        modifier = Modifier.testTag("round.live.offline"),
                    )
            }
        }
    }
}
