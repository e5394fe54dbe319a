/*
 * Renders the live-follow page for one tournament occurrence from a view model keyed by the
 * occurrence id. The screen collects two lifecycle-aware flows: the reader state, which holds the
 * snapshot and its freshness, and the watch-follow state. It hands pieces of them to stateless
 * blocks: header, watch toggle, timer, courts, standings, a result button and a freshness line.
 * With no snapshot, only an empty state chosen by freshness appears above the freshness line. The
 * timer and the freshness line recompose on their own clocks through tickingNow, four times a
 * second and once a second.
 */
package com.tellarex.app.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.Sensors
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Watch
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellarex.app.R
import com.tellarex.app.feature.court.StandingsTable
import com.tellarex.app.feature.court.spokenClock
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.live.LiveCourt
import com.tellarex.core.live.LiveCourtResultState
import com.tellarex.core.live.LiveFollowingFreshness
import com.tellarex.core.live.LivePhase
import com.tellarex.core.live.LiveReaderState
import com.tellarex.core.live.LiveServerClockService
import com.tellarex.core.live.LiveSnapshot
import com.tellarex.engine.Player
import com.tellarex.engine.Standing
import com.tellarex.watchlink.LiveTimer
import java.time.Duration
import java.time.Instant
import kotlin.math.ceil
import kotlinx.coroutines.delay

/**
 * Screen for following a live tournament occurrence: the phase, the current
 * round's courts, live standings (marked provisional where needed) and the
 * round countdown, optionally mirrored onto the watch.
 *
 * Freshness is shown in plain words, never a raw instant. Once the result is
 * published, a button opens the tournament result screen.
 */
@Composable
fun LiveFollowScreen(
    occurrenceId: String,
    onBack: () -> Unit,
    onOpenTournament: (String) -> Unit,
    shareToken: String? = null,
    /** Title to show; when null, the snapshot's tournament title is used. */
    title: String? = null,
    /** Whether following this occurrence on the watch is offered. */
    followsOnWatch: Boolean = true,
) {
    val container = rememberAppContainer()
    // Keying by occurrenceId gives each occurrence its own model in the same owner. The factory
    // runs only when no model exists yet for that key, so a later shareToken change does not reach
    // a model that already exists.
    val model: LiveFollowViewModel = viewModel(
        key = occurrenceId,
        factory = viewModelFactory {
            initializer { LiveFollowViewModel(occurrenceId, shareToken, container) }
        },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val watch by model.watch.collectAsStateWithLifecycle()
    val snapshot = state.snapshot
    // The fallback order is the explicit title, then the snapshot's tournament title, then the
    // default string. This value feeds the watch toggle, while Header applies the same order
    // itself from the raw title parameter.
    val resolvedTitle = title ?: snapshot?.tournament?.title ?: stringResource(R.string.live_default_title)
    OnePadelScreen(
        title = stringResource(R.string.common_live),
        onBack = onBack,
    ) { padding ->
        OnePadelPage(padding = padding) {
            Header(snapshot, title)
            // The toggle appears only when both hold: the caller allows watch following and the
            // view model reports the watch as available.
            if (followsOnWatch && watch.available) {
                // Remembered so the toggle callback stays stable across recompositions.
                val followWatch = remember(model, resolvedTitle) { { model.toggleWatchFollow(resolvedTitle) } }
                WatchFollowBlock(watch = watch, onToggle = followWatch)
            }
            if (snapshot != null) {
                TimerBlock(snapshot, model.serverClock)
                CourtsBlock(snapshot)
                StandingsBlock(snapshot)
                // Copying the id into a local lets the null check below smart-cast it inside the
                // remembered lambda.
                val tournamentId = snapshot.publishedTournamentId
                // The result button needs both the PUBLISHED phase and a non-null published id.
                // The id is uppercased before it is handed to onOpenTournament.
                if (snapshot.phase == LivePhase.PUBLISHED && tournamentId != null) {
                    val openResult = remember(onOpenTournament, tournamentId) {
                        { onOpenTournament(tournamentId.uppercase()) }
                    }
                    OnePadelPrimaryButton(
                        text = stringResource(R.string.live_open_result),
                        onClick = openResult,
                        modifier = Modifier.testTag("live.openResult"),
                    )
                }
            } else {
                // Without a snapshot, the freshness alone decides which empty state is shown.
                EmptyBlock(state.freshness)
            }
            // This sits outside the if/else, so the freshness line shows both with and without a
            // snapshot.
            FreshnessLine(state)
        }
    }
}

@Composable
private fun Header(snapshot: LiveSnapshot?, linkTitle: String?) {
    val colors = OnePadelTheme.colors
    // This uses the same fallback order as the screen, so the header matches resolvedTitle when
    // the same title is passed.
    val title = linkTitle ?: snapshot?.tournament?.title ?: stringResource(R.string.live_default_title)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OnePadelOverline(stringResource(R.string.common_live), icon = Icons.Rounded.Sensors)
        Text(title, style = MaterialTheme.typography.headlineSmall, color = colors.headers.title)
        val round = snapshot?.round
        if (snapshot != null && round != null) {
            val total = snapshot.tournament?.roundCount
            // The round label includes the total only when the tournament reports a round count;
            // otherwise it shows just the round number.
            val label = if (total != null) {
                stringResource(R.string.live_round_of, round.number, total)
            } else {
                stringResource(R.string.live_round, round.number)
            }
            Text(label, style = MaterialTheme.typography.bodyMedium, color = colors.headers.subtitle)
        }
        if (snapshot != null) {
            // Only an active round and a published result count as confirmed. Ready, paused,
            // time-up, result-saved and finished all render with the pending kind.
            val confirmed = snapshot.phase == LivePhase.ROUND_ACTIVE || snapshot.phase == LivePhase.PUBLISHED
            OnePadelStatusLabel(
                text = phaseText(snapshot.phase),
                icon = phaseIcon(snapshot.phase),
                kind = if (confirmed) OnePadelStatusKind.Confirmed else OnePadelStatusKind.Pending,
                modifier = Modifier.testTag("live.phase"),
            )
        }
    }
}

@Composable
fun phaseText(phase: LivePhase): String = when (phase) {
    LivePhase.ROUND_READY -> stringResource(R.string.live_phase_round_ready)
    LivePhase.ROUND_ACTIVE -> stringResource(R.string.live_phase_round_active)
    LivePhase.ROUND_PAUSED -> stringResource(R.string.live_phase_round_paused)
    LivePhase.TIME_UP -> stringResource(R.string.live_phase_time_up)
    LivePhase.RESULT_SAVED -> stringResource(R.string.live_phase_result_saved)
    // The finished text takes a second string as its argument, with the first character of that
    // string uppercased before formatting.
    LivePhase.FINISHED -> stringResource(
        R.string.live_phase_finished,
        stringResource(R.string.common_term_one).replaceFirstChar { it.uppercase() },
    )
    LivePhase.PUBLISHED -> stringResource(R.string.live_phase_published)
}

/**
 * This is not composable, so it can be called outside composition. The when has no else branch, so
 * adding a phase fails compilation until the phase gets an icon here.
 */
fun phaseIcon(phase: LivePhase): ImageVector = when (phase) {
    LivePhase.ROUND_READY -> Icons.Rounded.Flag
    LivePhase.ROUND_ACTIVE -> Icons.Rounded.Timer
    LivePhase.ROUND_PAUSED -> Icons.Rounded.PauseCircle
    LivePhase.TIME_UP -> Icons.Rounded.HourglassBottom
    LivePhase.RESULT_SAVED -> Icons.Rounded.Inbox
    LivePhase.FINISHED -> Icons.Rounded.CheckCircle
    LivePhase.PUBLISHED -> Icons.Rounded.Verified
}

@Composable
private fun TimerBlock(snapshot: LiveSnapshot, serverClock: LiveServerClockService) {
    // Counts down from the round's timer using the server clock. While the
    // server time is not known yet, the face falls back to the snapshot's
    // remaining seconds.
    if (snapshot.phase != LivePhase.ROUND_ACTIVE && snapshot.phase != LivePhase.ROUND_PAUSED &&
        snapshot.phase != LivePhase.ROUND_READY
    ) return
    // The tick drives recomposition every 250 ms, which re-reads the server clock and re-evaluates
    // the timer view each time.
    val tick = tickingNow(250)
    tick.value // read so the face recomposes on every tick
    // Null until the server time is known. Either that or a missing timer sends the face down the
    // snapshot-based branch below.
    val serverNow = serverClock.serverNow()
    val round = snapshot.round
    // A timer whose roundIndex differs from the snapshot's round is dropped, so the face falls
    // back to remaining seconds instead of counting a stale round. With no round, the timer is
    // used as it is.
    val timer = snapshot.timer
        ?.takeIf { round == null || round.index == it.roundIndex }
    if (timer != null && serverNow != null) {
        // Before the start, the face shows the full duration. The caption rounds the wait up to
        // whole seconds, with a floor of 1: 1,200 ms gives 2, and 0 ms gives 1, so it never reads
        // zero while still starting.
        when (val view = timer.viewAt(serverNow)) {
            is LiveTimer.View.Starting -> TimerFace(
                seconds = roundedSeconds(timer.durationMs),
                running = false,
                caption = stringResource(
                    R.string.live_timer_starting,
                    ceil(view.startsInMs / 1_000.0).toInt().coerceAtLeast(1),
                ),
            )
            is LiveTimer.View.Running -> TimerFace(roundedSeconds(view.remainingMs), running = true)
            is LiveTimer.View.Paused -> TimerFace(roundedSeconds(view.remainingMs), running = false)
            // Once ended, the face is pinned at 00:00 with the time-up caption, whatever the
            // snapshot's phase says.
            LiveTimer.View.Ended -> TimerFace(
                seconds = 0,
                running = false,
                caption = stringResource(R.string.live_phase_time_up),
            )
        }
    } else {
        // This branch uses the server time when known, otherwise the device time held by the tick.
        // A snapshot that yields no remaining value shows 0, and the face counts as running only
        // in ROUND_ACTIVE.
        val now = serverNow?.let { java.time.Instant.ofEpochMilli(it) } ?: tick.value
        val seconds = snapshot.remainingSeconds(now) ?: 0
        TimerFace(seconds, running = snapshot.phase == LivePhase.ROUND_ACTIVE, caption = null)
    }
}

/**
 * Negatives are clamped to zero, then the value is rounded half up to whole seconds: 1,499 ms
 * gives 1, 1,500 ms gives 2, and -300 ms gives 0.
 */
private fun roundedSeconds(millis: Long): Int = ((millis.coerceAtLeast(0) + 500) / 1_000).toInt()

@Composable
private fun TimerFace(seconds: Int, running: Boolean, caption: String? = null) {
    val colors = OnePadelTheme.colors
    val remaining = seconds.coerceAtLeast(0)
    // The spoken text is built from the clamped value, so it always agrees with the digits shown.
    val a11y = spokenClock(remaining)
    // clearAndSetSemantics drops the children's semantics, so a screen reader announces the single
    // spoken clock phrase instead of the raw digits and caption.
    OnePadelCard(
        modifier = Modifier
            .testTag("live.timer")
            .clearAndSetSemantics { contentDescription = a11y },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Whole minutes and leftover seconds, each padded to two digits: 125 gives 02:05. Past
            // 99 minutes, the minute field simply grows wider.
            Text(
                text = "%02d:%02d".format(remaining / 60, remaining % 60),
                style = OnePadelTheme.typography.timer.copy(fontSize = 64.sp),
                color = if (running) colors.onCourt.timer else colors.onCourt.timerPaused,
            )
            Text(
                text = caption ?: if (running) {
                    stringResource(R.string.live_timer_remaining)
                } else {
                    stringResource(R.string.live_timer_stopped)
                },
                style = MaterialTheme.typography.bodySmall,
                color = colors.details.metadata,
            )
        }
    }
}

@Composable
private fun WatchFollowBlock(
    watch: LiveFollowViewModel.WatchFollowState,
    onToggle: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The button is disabled while a send is in flight, so repeated taps cannot start
        // overlapping toggles. Its label flips between stop and follow with watch.following.
        OnePadelSecondaryButton(
            text = stringResource(
                if (watch.following) R.string.live_watch_stop else R.string.live_watch_follow,
            ),
            onClick = onToggle,
            leadingIcon = Icons.Rounded.Watch,
            loading = watch.sending,
            enabled = !watch.sending,
            modifier = Modifier.testTag("live.watchFollow"),
        )
        // The failure line is independent of sending, so it can show alongside a retry in progress
        // if the state reports both.
        if (watch.failed) {
            Text(
                text = stringResource(R.string.live_watch_failed),
                style = MaterialTheme.typography.bodySmall,
                color = OnePadelTheme.colors.details.metadata,
                modifier = Modifier.testTag("live.watchFollow.failed"),
            )
        }
    }
}

@Composable
private fun CourtsBlock(snapshot: LiveSnapshot) {
    // A snapshot without a round, or a round with no courts, renders nothing, not even the section
    // header.
    val round = snapshot.round ?: return
    if (round.courts.isEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.testTag("live.courts"),
    ) {
        OnePadelSectionHeader(title = stringResource(R.string.live_courts))
        round.courts.forEach { court -> CourtRow(court, snapshot.phase) }
    }
}

@Composable
private fun CourtRow(court: LiveCourt, phase: LivePhase) {
    OnePadelCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(R.string.live_court_label, court.court),
                style = MaterialTheme.typography.labelMedium,
                color = OnePadelTheme.colors.details.metadata,
            )
            PairLine(names = court.pair1, score = court.score1, phase = phase)
            PairLine(names = court.pair2, score = court.score2, phase = phase)
            // Scores and the result state share the same allowsScores gate, so either both appear
            // or neither does.
            if (phase.allowsScores) ScoreStateLabel(court)
        }
    }
}

@Composable
private fun PairLine(names: List<String>, score: Int?, phase: LivePhase) {
    val colors = OnePadelTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = names.joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            color = colors.content.primary,
            modifier = Modifier.weight(1f),
        )
        // When the phase does not allow scores, the names take the whole row because the weighted
        // text has no sibling.
        if (phase.allowsScores) {
            Text(
                text = score?.toString() ?: "—",
                style = MaterialTheme.typography.titleMedium.tabular(),
                color = if (score == null) colors.details.metadata else colors.onCourt.marker,
            )
        }
    }
}

@Composable
private fun ScoreStateLabel(court: LiveCourt) {
    // A court with no result state is treated as PENDING.
    when (court.resultState ?: LiveCourtResultState.PENDING) {
        LiveCourtResultState.PENDING ->
            OnePadelStatusLabel(
                text = stringResource(R.string.live_score_pending),
                icon = Icons.Rounded.RemoveCircleOutline,
                kind = OnePadelStatusKind.Neutral,
            )
        LiveCourtResultState.PROVISIONAL ->
            OnePadelStatusLabel(
                text = stringResource(R.string.live_score_provisional),
                icon = Icons.Rounded.Edit,
                kind = OnePadelStatusKind.Pending,
            )
        // SAVED shares the pending kind with PROVISIONAL, and only OFFICIAL renders as confirmed.
        LiveCourtResultState.SAVED ->
            OnePadelStatusLabel(
                text = stringResource(R.string.live_score_saved),
                icon = Icons.Rounded.Inbox,
                kind = OnePadelStatusKind.Pending,
            )
        LiveCourtResultState.OFFICIAL ->
            OnePadelStatusLabel(
                text = stringResource(R.string.live_score_official),
                icon = Icons.Rounded.Verified,
                kind = OnePadelStatusKind.Confirmed,
            )
    }
}

@Composable
private fun StandingsBlock(snapshot: LiveSnapshot) {
    val standings = snapshot.standings
    // A null or empty standings list renders nothing, including the header.
    if (standings == null || standings.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.testTag("live.standings")) {
        val provisional = standings.any { it.provisional }
        OnePadelSectionHeader(
            title = stringResource(R.string.live_standings),
            // Marked provisional as soon as any entry is provisional.
            subtitle = if (provisional) stringResource(R.string.live_standings_provisional) else null,
        )
        // Each live entry is adapted to the engine's Standing. An entry without a participation id
        // gets "live-" plus its position, so position 3 becomes live-3, and such ids stay distinct
        // as long as positions do.
        StandingsTable(
            standings.map { entry ->
                Standing(
                    id = entry.participationId ?: "live-${entry.position}",
                    player = Player(name = entry.name),
                    pointsFor = entry.pointsFor,
                    pointsAgainst = entry.pointsAgainst,
                    roundsPlayed = entry.roundsPlayed,
                )
            },
            emptySet(),
        )
    }
}

@Composable
private fun EmptyBlock(freshness: LiveFollowingFreshness) {
    // Only Unauthorized and Offline get their own empty states. None, Fresh and Stale without a
    // snapshot all fall to the not-started message.
    when (freshness) {
        LiveFollowingFreshness.Unauthorized -> OnePadelEmptyState(
            title = stringResource(R.string.live_unauthorized_title),
            message = stringResource(R.string.live_unauthorized_message),
            icon = Icons.Rounded.Lock,
        )
        LiveFollowingFreshness.Offline -> OnePadelEmptyState(
            title = stringResource(R.string.live_offline_title),
            message = stringResource(R.string.live_offline_message),
            icon = Icons.Rounded.WifiOff,
        )
        else -> OnePadelEmptyState(
            title = stringResource(R.string.live_not_started_title),
            message = stringResource(R.string.live_not_started_message),
            icon = Icons.Rounded.HourglassEmpty,
        )
    }
}

@Composable
private fun FreshnessLine(state: LiveReaderState) {
    // The one-second tick makes the "updated N seconds ago" text count up between state emissions.
    val tick = tickingNow(1_000)
    val text = when (state.freshness) {
        LiveFollowingFreshness.Offline -> stringResource(R.string.live_fresh_offline)
        LiveFollowingFreshness.Unauthorized -> stringResource(R.string.live_unauthorized_title)
        LiveFollowingFreshness.None -> stringResource(R.string.live_not_started_title)
        // Only fresh and stale states report an age. Without a lastUpdated instant, they fall back
        // to the not-started title.
        LiveFollowingFreshness.Fresh, is LiveFollowingFreshness.Stale -> {
            val last = state.lastUpdated
            if (last == null) {
                stringResource(R.string.live_not_started_title)
            } else {
                // Elapsed time is floored to whole seconds and clamped at zero when the device
                // clock is behind lastUpdated: an update 7,900 ms before the tick gives 7.
                val seconds = Duration.between(last, tick.value).toMillis().coerceAtLeast(0) / 1_000
                buildString {
                    append(stringResource(R.string.live_fresh_updated, seconds.toInt()))
                    // Stale keeps the age and appends a stale marker after a middle dot, so the
                    // user sees both how old the data is and that it is stale.
                    if (state.freshness is LiveFollowingFreshness.Stale) {
                        append(" · ")
                        append(stringResource(R.string.live_fresh_stale))
                    }
                }
            }
        }
    }
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = OnePadelTheme.colors.details.metadata,
        modifier = Modifier.testTag("live.freshness"),
    )
}

/** The current instant, refreshed every [periodMillis]. */
@Composable
private fun tickingNow(periodMillis: Long): MutableState<Instant> {
    // remember keeps one state object across recompositions. It starts at the time of first
    // composition, so the first change lands one full period later.
    val now = remember { mutableStateOf(Instant.now()) }
    // Keyed on the period, a new period cancels and restarts the loop, and leaving composition
    // cancels it. That cancellation is the only thing that ends the endless while.
    LaunchedEffect(periodMillis) {
        while (true) {
            delay(periodMillis)
            now.value = Instant.now()
        }
    }
    return now
}
