package com.tellarex.app.feature.court

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.engine.Round
import com.tellarex.watchlink.OnePadelRoundClockStretch
import kotlin.math.max

/**
 * Short state word for the round being shown. It stays `null` for the current round; earlier rounds
 * read as completed and later ones as next.
 */
@Composable
private fun phaseLabel(
    roundIndex: Int,
    currentRoundIndex: Int,
): String? =
    when {
        roundIndex == currentRoundIndex -> null
        roundIndex < currentRoundIndex -> stringResource(R.string.court_phase_completed)
        else -> stringResource(R.string.court_phase_next)
    }

@Composable
fun RoundHeader(
    roundIndex: Int,
    totalRounds: Int,
    phaseLabel: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OnePadelOverline(
            text = stringResource(R.string.court_round_of, roundIndex + 1, totalRounds),
            leadingIcon = Icons.Rounded.SportsTennis,
        )
        // The phase line only appears for rounds other than the current one.
        if (phaseLabel != null) {
            Text(
                text = phaseLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = OnePadelTheme.colors.headers.subtitle,
            )
        }
    }
}

/**
 * The round clock. Tapping it calls [onTap]; when [canAdjust] is set, a hint below the ring says
 * whether the tap shows or hides the time setting.
 */
@Composable
private fun RoundTimer(
    state: OrganizerState,
    roundIndex: Int,
    round: Round?,
    canAdjust: Boolean,
    expanded: Boolean,
    onTap: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val isCurrent = roundIndex == state.currentRoundIndex
    // The clock counts as running only for the current round while its phase is ROUND_ACTIVE.
    val running =
        isCurrent &&
            state.phase == TournamentPhase.ROUND_ACTIVE
    // What the ring should say: the live countdown for the current round, the set length for any
    // other one.
    val seconds =
        when {
            // The current round always shows the live countdown, even when round is null.
            isCurrent -> state.timeRemaining
            round != null -> round.durationSeconds
            else -> 0
        }
    // A ready round that has not started is never shown as time up, even when its remaining time
    // is 0.
    val timeUp =
        isCurrent &&
            state.timeRemaining <= 0 &&
            state.phase != TournamentPhase.ROUND_READY
    // The ring's maximum is at least 1, so the ring never divides by zero when both values are 0.
    // It also grows to the live countdown when that exceeds the set length: a duration of 600 with
    // 720 remaining gives 720.
    val maxSeconds = max(round?.durationSeconds ?: 0, seconds.coerceAtLeast(1))
    // Only the current round gets a live stretch; other rounds always draw as stopped.
    val stretch =
        if (isCurrent) {
            OnePadelRoundClockStretch.of(seconds, running, state.phase != TournamentPhase.ROUND_READY)
        } else {
            OnePadelRoundClockStretch.STOPPED
        }
        // The spoken state uses the same seconds as the ring, so screen readers hear what is
        // drawn.
        val ringDescription = spokenClock(seconds)

        val durationAction = stringResource(R.string.court_clock_action)
        // The whole clock is one tap target.
        val clockGesture =
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = durationAction,
                    role = Role.Button,
                    onClick = onTap,
                )

    Column(
        // The merged node reads the spoken clock as its state.
        modifier = clockGesture.semantics(mergeDescendants = true) { stateDescription = ringDescription },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RoundClockRing(
            seconds = seconds,
            maxSeconds = maxSeconds,
            stretch = stretch,
            timeUp = timeUp,
        )
        if (canAdjust) {
            // The chevron says which way the time setting goes.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.details.metadata,
                )
                Text(
                    text = stringResource(if (expanded) R.string.court_hide_time_setting else R.string.court_tap_clock),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.details.metadata,
                )
            }
        }
    }
}
