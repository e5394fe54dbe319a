/*
 * Renders one tournament round on court: a header, a tappable countdown ring, an optional duration
 * setting, start/pause/end/add-minute controls, court pairings, the resting players, and a
 * standings view that can replace the whole screen. RoundScreen reads OrganizerState and passes
 * each timer command either to the LiveTimerCoordinator supplied by the chrome, when there is one,
 * or straight to the OrganizerSession. When a coordinator is present, its busy flag disables the
 * controls. The ring, RoundActions and RoundTimer all treat a round as over when timeRemaining is
 * at or below zero outside ROUND_READY. Every control that changes the timer first stops
 * RoundAlarmPlayer.
 */
package com.tellarex.app.feature.court

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.NavigateBefore
import androidx.compose.material.icons.automirrored.rounded.NavigateNext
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.engine.Round
import com.tellarex.watchlink.OnePadelRoundClockStretch
import kotlin.math.max
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.tellarex.app.ui.theme.rememberReduceMotion
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.tellarex.app.platform.round.RoundClock
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDurationControl
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.live.LiveTimerCoordinator
import com.tellarex.app.ui.components.OnePadelPairLabel
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.engine.Match
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.core.live.LiveTimerUiState
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import com.tellarex.core.live.LiveTimerAction
import kotlinx.coroutines.delay
import kotlin.math.ceil

/**
 * Settings and timer toggles act only on the current round while it is ready or paused.
 * Navigation, the ring and the court list work for any round index.
 */
@Composable
fun RoundScreen(
    organizer: OrganizerSession,
    state: OrganizerState,
    roundIndex: Int,
    chrome: CourtChrome,
) {
    // Kept across configuration changes. While true, the standings view replaces the round
    // entirely, and the early return below skips everything else.
    var showStandings by rememberSaveable { mutableStateOf(false) }
    if (showStandings) {
        // Registered only while standings are open, so system back closes the standings instead of
        // leaving the round.
        BackHandler { showStandings = false }
        StandingsReadOnlyScreen(state.standings, chrome) { showStandings = false }
        return
    }

    // May be null. Later code then falls back to a zero duration, an empty court list and no
    // resting line.
    val round = state.round(roundIndex)
    val isCurrent = roundIndex == state.currentRoundIndex
    // For example, the current round in ROUND_ACTIVE gives false: tapping the clock then only
    // stops the alarm, and the duration card stays hidden. The round actions still show, because
    // they need only isCurrent.
    val canAct = isCurrent &&
        (state.phase == TournamentPhase.ROUND_READY || state.phase == TournamentPhase.ROUND_PAUSED)
    // The timer controls start hidden, per round.
    var showTimer by rememberSaveable(roundIndex) { mutableStateOf(false) }
    // When the chrome supplies a live timer coordinator, its state drives the busy flag and the
    // status line; without one the screen runs on the local session only.
    val liveTimer = chrome.liveTimer
    // Collection pauses while the lifecycle is below STARTED. The value is null whenever the
    // chrome has no coordinator.
    val liveState = liveTimer?.state?.collectAsStateWithLifecycle()?.value
    // True only when a live state exists and reports busy, so a screen running on the local
    // session alone is never blocked.
    val busy = liveState?.isBusy == true

    // Back arrow on every round after the first; forward arrow on any round other than the current one.
    CourtScaffold(
        title = stringResource(R.string.common_on_court),
        chrome = chrome,
        actions = {
            if (roundIndex > 0) {
                IconButton({ organizer.scrollBack() }) { ScrollBackwardGlyph() }
            }
            if (!isCurrent) {
                // Forward navigation receives the shown index, unlike back navigation, which takes
                // no argument.
                IconButton({ organizer.scrollForwardFromRound(roundIndex) }) { ScrollForwardGlyph() }
            }
        },
    ) { padding ->
        OnePadelPage(padding = padding) {
            // The phase label is null for the current round, so only past and future rounds get
            // the extra line.
            RoundHeader(
                roundIndex = roundIndex,
                totalRounds = state.totalRounds,
                phaseLabel = phaseLabel(roundIndex, state.currentRoundIndex),
            )
            // onTap always stops the alarm, even when canAct is false and the toggle is left
            // unchanged.
            RoundTimer(
                state = state,
                roundIndex = roundIndex,
                round = round,
                canAdjust = canAct,
                expanded = showTimer,
                onTap = {
                    // Toggling the timer dismisses any ringing alarm.
                    RoundAlarmPlayer.stop()
                    if (canAct) showTimer = !showTimer
                },
            )
            // Shown only for the current round and only when a coordinator supplies state.
            if (isCurrent && liveState != null) LiveTimerStatus(liveState)
            // The duration controls only show while toggled open; the round actions don't depend
            // on the toggle.
            if (canAct && showTimer) {
                // The minutes shown come from the remaining time, not from the round's stored
                // duration, so after an added minute the card reflects the longer remainder.
                DurationCard(
                    roundIndex = roundIndex,
                    timeRemainingSeconds = state.timeRemaining,
                    // Prefer the live coordinator; fall back to the local session.
                    onChanged = liveTimer?.let { it::setRoundDuration } ?: organizer::setCurrentRoundDuration,
                    enabled = !busy,
                )
            }
            if (isCurrent) {
                // Shown for the current round in every phase. RoundActions itself chooses between
                // the enter-scores button and the start/pause layout.
                RoundActions(roundIndex, state, organizer, liveTimer, enabled = !busy)
            }
            // A null round gives an empty list, so only the section header appears.
            Courts(matches = round?.matches.orEmpty())
            OnePadelLinkButton(
                text = stringResource(R.string.court_see_standings),
                onClick = { showStandings = true },
                modifier = Modifier.testTag("round.standings"),
                icon = Icons.Rounded.FormatListNumbered,
            )
            RestingLine(state, round)
        }
    }
}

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
        // For example, with current round 2, index 2 gives null, index 0 gives completed and index
        // 3 gives next.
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
        // The shown number is 1-based: index 0 of 5 rounds reads as round 1 of 5.
        OnePadelOverline(
            text = stringResource(R.string.court_round_of, roundIndex + 1, totalRounds),
            icon = Icons.Rounded.SportsTennis,
        )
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
    // Counts as running only for the current round in ROUND_ACTIVE. Paused and ready rounds are
    // not running.
    val running =
        isCurrent &&
            state.phase == TournamentPhase.ROUND_ACTIVE
    // What the ring should say: the live countdown for the current round, the set length for any
    // other one.
    val seconds =
        when {
            // The current round uses the live remaining time in every phase, so a paused round at
            // 245 s shows 04:05.
            isCurrent -> state.timeRemaining
            round != null -> round.durationSeconds
            else -> 0
        }
    // ROUND_READY is excluded, so a round that has not started never shows the time-up text, even
    // with zero remaining.
    val timeUp =
        isCurrent &&
            state.timeRemaining <= 0 &&
            state.phase != TournamentPhase.ROUND_READY
    // This is the ring's denominator. With a 600 s round and 660 s left after adding a minute, it
    // becomes 660, so the fill stays at most full. A null round at 0 s gives 1, which keeps the
    // division in the ring finite.
    val maxSeconds = max(round?.durationSeconds ?: 0, seconds.coerceAtLeast(1))
    val stretch =
        if (isCurrent) {
            // The third argument says whether the round has left ROUND_READY. Non-current rounds
            // always get STOPPED, so they show the paused styling and label.
            OnePadelRoundClockStretch.of(seconds, running, state.phase != TournamentPhase.ROUND_READY)
        } else {
            OnePadelRoundClockStretch.STOPPED
        }
        val ringDescription = spokenClock(seconds)

        // Used as the click label that accessibility services announce for the tap action.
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

    // Merging makes the ring, digits and hint one accessible node, with the spoken clock as its
    // state.
    Column(
        // The merged node reads the spoken clock as its state.
        modifier = clockGesture.semantics(mergeDescendants = true) { stateDescription = ringDescription },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RoundClockRing(
            seconds = seconds,
            duration = maxSeconds,
            stretch = stretch,
            timeIsUp = timeUp,
        )
        // The hint row appears only when the tap can actually toggle the setting.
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

/** The clock ring: its fill follows seconds over duration, and it pulses on each tick. */
@Composable
private fun RoundClockRing(
    seconds: Int,
    duration: Int,
    stretch: OnePadelRoundClockStretch,
    timeIsUp: Boolean,
) {
    val colors = OnePadelTheme.colors
    val reduceMotion = rememberReduceMotion()
    // Any stretch other than RUNNING or STOPPED falls to the results favor color.
    val ringColor = when (stretch) {
        OnePadelRoundClockStretch.RUNNING -> colors.onCourt.timer
        OnePadelRoundClockStretch.STOPPED -> colors.onCourt.timerPaused
        else -> colors.results.favor
    }
    // Fraction of the ring to fill. For example, 300 of 600 s gives 0.5, a 180° arc. Values beyond
    // 0..1 are clamped, and callers keep the duration at least 1.
    val target = (seconds.toFloat() / duration).coerceIn(0f, 1f)
    val spokenDuration = spokenClock(seconds)
    // A one-second linear tween matches the one-second ticks, so the arc moves continuously. With
    // reduced motion, the arc jumps to each value.
    val sweep by animateFloatAsState(
        targetValue = target,
        animationSpec = if (reduceMotion) {
            snap()
        } else {
            tween(durationMillis = 1_000, easing = LinearEasing)
        },
        label = "ring",
    )
    // A brief scale pulse at each tick, then back to rest.
    val pulse = remember { Animatable(1f) }
    // Keyed on seconds, so each tick restarts the effect and cancels any pulse still in progress.
    LaunchedEffect(seconds, stretch, reduceMotion) {
        // A pulse scale of exactly 1 means no pulse, and reduced motion forces that case.
        val factor = if (reduceMotion) 1f else stretch.pulseScale
        if (factor == 1f) {
            pulse.snapTo(1f)
        } else {
            // The pulse grows over 120 ms and settles over 400 ms, 520 ms in all, which ends
            // before the next one-second tick.
            pulse.animateTo(factor, tween(120, easing = FastOutSlowInEasing))
            pulse.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
        }
    }

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The ring leaves 80 dp of the available width free and caps at 260 dp. For example, 300
        // dp wide gives 220 dp, and 400 dp wide gives 260 dp.
        val diameter = minOf(maxWidth - 80.dp, 260.dp)
        val lineWidth = 26.dp
        Box(Modifier.size(diameter).scale(pulse.value), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val stroke = lineWidth.toPx()
                // A stroke is centered on its path, so insetting by half the width keeps it inside
                // the box. With 26 dp on a 220 dp box, the arc is 194 dp across at a 13 dp offset.
                val inset = stroke / 2
                val arcSize = Size(size.width - stroke, size.height - stroke)
                // Track
                drawArc(
                    color = colors.details.separator,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // Progress arc
                drawArc(
                    color = ringColor,
                    startAngle = -90f,
                    sweepAngle = 360f * sweep,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // When time is up, this text takes the place of the digits.
                if (timeIsUp) {
                    Text(
                        "TIME IS UP",
                        style = OnePadelTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = ringColor,
                    )
                } else {
                    // The digits carry the spoken form as their description, so a screen reader
                    // does not read the raw mm:ss.
                    Text(
                        RoundClock.mmss(seconds),
                        fontSize = RoundScreenMetrics.heroTimeText,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                        color = ringColor,
                        modifier = Modifier.semantics { contentDescription = spokenDuration },
                    )
                }
                // Shown for every STOPPED stretch, which includes any round other than the current
                // one.
                if (stretch == OnePadelRoundClockStretch.STOPPED) {
                    Text(
                        "PAUSED",
                        style = OnePadelTheme.typography.labelLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = colors.onCourt.marker,
                    )
                }
            }
        }
    }
}

/**
 * Fixed text sizes in sp, so they still scale with the user's font setting.
 */
private object RoundScreenMetrics {
    val heroTimeText = 52.sp
    val scorePanelText = 24.sp
}

/**
 * Draws a large mm:ss clock on one line. Auto-size steps the font between 36 and 72 sp to fit the
 * width, and clearing semantics leaves nothing for accessibility to read.
 */
@Composable
fun CourtClockText(seconds: Int, color: Color) {
    // The clock is a purely visual element, so it is hidden from accessibility semantics.
    androidx.compose.foundation.text.BasicText(
        text = RoundClock.mmss(seconds),
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics { },
        style = OnePadelTheme.typography.timer.copy(color = color, fontSize = 72.sp, lineHeight = 80.sp),
        maxLines = 1,
        autoSize = androidx.compose.foundation.text.TextAutoSize.StepBased(minFontSize = 36.sp, maxFontSize = 72.sp),
    )
}

/**
 * Per-round duration selection, shown in whole minutes (at least 1).
 * The card is blocked while [enabled] is false.
 */
@Composable
private fun DurationCard(
    roundIndex: Int,
    timeRemainingSeconds: Int,
    onChanged: (Int) -> Unit,
    enabled: Boolean = true,
) {
    val label = stringResource(R.string.court_time_per_round)
    val minuteUnit = stringResource(R.string.court_minutes_unit)
    // Captured here because the spokenValue lambda formats the minute plural through these
    // resources.
    val resources = LocalResources.current
    // While blocked, the card is dimmed, silent to accessibility and deaf to touch; see
    // blockedWhile.
    OnePadelCard(modifier = Modifier.blockedWhile(!enabled)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                label,
                color = OnePadelTheme.colors.details.metadata,
                style = MaterialTheme.typography.labelMedium,
            )
            // Integer division drops leftover seconds and the floor keeps at least 1 minute, so 90
            // s shows 1 and 30 s also shows 1. Any change reports whole minutes in seconds, so
            // picking 2 sends 120. The round index keeps each card's test tag distinct.
            OnePadelDurationControl(
                minutes = maxOf(1, timeRemainingSeconds / 60),
                onMinutesChange = { onChanged(it * 60) },
                accessibilityTitle = label,
                unitLabel = minuteUnit,
                spokenValue = { minutes ->
                    resources.getQuantityString(R.plurals.court_minutes_per_round, minutes, minutes)
                },
                testTagPrefix = "round.duration.$roundIndex",
            )
        }
    }
}

@Composable
private fun RoundActions(
    roundIndex: Int,
    state: OrganizerState,
    session: OrganizerSession,
    coordinator: LiveTimerCoordinator?,
    enabled: Boolean,
) {
    // Only ROUND_ACTIVE counts as active, so READY and PAUSED both lead to the primary start or
    // resume button.
    val phase = state.phase
    val isActive = phase == TournamentPhase.ROUND_ACTIVE
    // This is the same over-rule RoundTimer uses for the time-up text, so the label and this
    // button switch together.
    val isRoundOver = state.timeRemaining <= 0 && phase != TournamentPhase.ROUND_READY
    // Ending the round silences the alarm and moves on to result input.
    val onEndRound =
        remember(coordinator, session) {
            {
                RoundAlarmPlayer.stop()
                // A coordinator ends the round through its own path. Without one, the session
                // jumps directly to result input.
                if (coordinator != null) coordinator.endRound() else session.skipToResultInput()
            }
        }

    // When the round is over (or we're still in RESULT_INPUT), show only the
    // primary "Enter scores" action.
    if (phase == TournamentPhase.RESULT_INPUT || isRoundOver) {
        OnePadelPrimaryButton(
            text = stringResource(R.string.court_enter_scores),
            onClick = onEndRound,
            modifier = Modifier.testTag("round.end.$roundIndex"),
            icon = Icons.Rounded.Edit,
        )
        // Returning here also leaves out the add-minute button once scores are due.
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
    val onStartPause =
        remember(coordinator, isActive, session) {
            {
                RoundAlarmPlayer.stop()
                if (coordinator == null) {
                    // The local session pauses or starts its own timer directly.
                    if (isActive) session.pauseTimer() else session.startTimer()
                } else {
                    // The coordinator uses one call for both starting a ready round and resuming a
                    // paused one.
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
                icon = startPauseIcon,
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

    // Large accessibility text stacks the two buttons so long labels are not squeezed into half a
    // row.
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
    // Placed after either layout, so the extra-minute button always sits below the start/pause and
    // end buttons.
    AddMinuteButton(roundIndex, state, session, coordinator, enabled)
}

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
            // timeRemaining is in seconds, so this means more than five seconds left: 6 s allows
            // the extra minute, 5 s does not.
            TournamentPhase.ROUND_ACTIVE ->
                state.timeRemaining * 1000L > 5_000L
            // A paused round always accepts the extra minute, whatever is left.
            TournamentPhase.ROUND_PAUSED -> true
            else -> false
        }
    val addMinuteDescription = stringResource(R.string.court_add_minute_spoken)
    OnePadelSecondaryButton(
        text = stringResource(R.string.court_add_minute),
        onClick = {
            RoundAlarmPlayer.stop()
            if (liveTimer != null) {
                // The coordinator is given the extra time as 60 seconds.
                liveTimer.addTime(60)
            } else if (state.phase == TournamentPhase.ROUND_ACTIVE) {
                // A running round moves its expected end 60 000 ms later. If no end time is
                // recorded, the click changes nothing.
                state.roundExpectedEndEpochMillis?.let { base ->
                    organizer.applyRunningTimer(base + 60_000L)
                }
            } else {
                // A paused round gets its remainder in milliseconds plus a minute: 45 s left
                // becomes 105 000 ms. Other phases reach this branch only when the button is
                // disabled.
                organizer.applyPausedTimer(state.timeRemaining * 1000L + 60_000L)
            }
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("round.addMinute.$roundIndex")
                .semantics { contentDescription = addMinuteDescription },
        enabled = enabled && canAddMinute,
    )
}

@Composable
private fun Courts(matches: List<Match>) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnePadelSectionHeader(stringResource(R.string.court_courts))
        // Courts are numbered from the list order, 1-based, so the first match is court 1.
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

// This file holds one slice of the round screen's top-level functions: the resting-players line
// and the live timer status. It relies on LiveCountdown, declared elsewhere in this file:
//   private fun LiveCountdown(pending: LiveTimerUiState.Pending)

@Composable
private fun RestingLine(state: OrganizerState, round: Round?) {
    // With no round, nothing is drawn.
    round ?: return
    // The round is found by id, so idx is -1 when the state's list does not hold it.
    val idx = state.rounds.indexOfFirst { it.id == round.id }
    // A ladder format with a found round lists the ladder queue for that index. Otherwise the line
    // lists every player who is in neither pair of any match. For example, 10 players on 2 courts
    // leaves 2 names.
    val resting =
        if (state.isKOCLadderFormat && idx >= 0) state.ladderQueue(idx)
        else {
            val playing = round.matches.flatMap { it.pair1 + it.pair2 }.map { it.id }.toSet()
            state.players.filter { it.id !in playing }
        }
    // Nobody resting or queued means no line at all.
    if (resting.isEmpty()) return
    val names = resting.joinToString(", ") { it.name }
    // The queue label depends only on the format, so a ladder round whose index was not found
    // still uses it for the computed resting list.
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
    // Draws nothing when there is neither a pending countdown nor a notice.
    if (state.countdown == null && state.notice == null) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        state.countdown?.let { LiveCountdown(it) }
        state.notice?.let { notice ->
            when (notice) {
                // The locked notice is announced politely when it appears; the offline notice is
                // not marked as a live region.
                LiveTimerUiState.Notice.LOCKED ->
                    OnePadelStatusLabel(
                        text = stringResource(R.string.court_live_locked),
                        icon = Icons.Rounded.Lock,
                        kind = OnePadelStatusKind.Pending,
                        modifier = Modifier.testTag("round.live.locked").semantics { liveRegion = LiveRegionMode.Polite },
                    )
                LiveTimerUiState.Notice.OFFLINE ->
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

@Composable
private fun LiveCountdown(pending: LiveTimerUiState.Pending) {
    // A wall-clock reading held in state, so that updating it recomposes the label.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the pending action, so a new action restarts the loop. The loop ends when this
    // leaves composition and the effect is cancelled.
    LaunchedEffect(pending) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            // Refreshing ten times a second keeps the whole-second label close to the true
            // remainder.
            delay(100)
        }
    }
    // The remainder is rounded up and kept at 1 or more. For example, 2 300 ms left reads 3, and
    // 100 ms or any time already past reads 1, never 0.
    val seconds = ceil((pending.effectiveAtWallMillis - now.longValue) / 1000.0).toInt().coerceAtLeast(1)
    val label =
        when (pending.action) {
            LiveTimerAction.PAUSE -> stringResource(R.string.court_live_pausing_in, seconds)
            LiveTimerAction.RESUME -> stringResource(R.string.court_live_resuming_in, seconds)
            LiveTimerAction.START -> stringResource(R.string.court_live_starting_in, seconds)
            LiveTimerAction.END -> stringResource(R.string.court_live_ending_in, seconds)
            // Adding time and setting a duration share one changing-in message.
            LiveTimerAction.ADD,
            LiveTimerAction.SET -> stringResource(R.string.court_live_changing_in, seconds)
        }
    OnePadelStatusLabel(
        text = label,
        icon = Icons.Rounded.Timer,
        kind = OnePadelStatusKind.Pending,
        modifier =
            Modifier
                .testTag("round.live.countdown")
                .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/**
 * Opacity applied to blocked content; see blockedWhile.
 */
private const val BLOCKED_ALPHA = 0.45f

// While blocked, dims the content, hides its semantics and swallows pointer input.
private fun Modifier.blockedWhile(blocked: Boolean): Modifier =
    if (!blocked) {
        this
    } else {
        // Clearing semantics hides the dimmed content from accessibility, so it cannot be
        // activated that way either.
        this
            .alpha(BLOCKED_ALPHA)
            .clearAndSetSemantics {}
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass reaches this ancestor before its children, so every
                        // change is consumed before the card's own controls handle it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        event.changes.forEach(PointerInputChange::consume)
                    }
                }
            }
    }

@Composable
private fun ScrollBackwardGlyph() {
    // The icon carries its own description, because the icon button that wraps it has none.
    Icon(Icons.AutoMirrored.Rounded.NavigateBefore, stringResource(R.string.court_previous))
}

@Composable
private fun ScrollForwardGlyph() {
    Icon(Icons.AutoMirrored.Rounded.NavigateNext, stringResource(R.string.court_next))
}
