package com.tellarex.app.feature.court

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.core.live.LiveTimerAction
import com.tellarex.core.live.LiveTimerUiState
import kotlinx.coroutines.delay
import kotlin.math.ceil

@Composable
private fun LiveCountdown(pending: LiveTimerUiState.Pending) {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on pending, so a new pending state restarts the ticker; the loop stops when this
    // leaves composition.
    LaunchedEffect(pending) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            // Ticking every 100 ms makes the whole-second label change within a tenth of a second
            // of each boundary.
            delay(100)
        }
    }
    // Rounds up so a partial second still shows, e.g. 2300 ms left gives ceil(2.3) = 3; the floor
    // of 1 keeps "0" or negative values off screen once the deadline passes.
    val seconds = ceil((pending.effectiveAtWallMillis - now.longValue) / 1000.0).toInt().coerceAtLeast(1)
    val label =
        when (pending.action) {
            LiveTimerAction.PAUSE -> stringResource(R.string.court_live_pausing_in, seconds)
            LiveTimerAction.RESUME -> stringResource(R.string.court_live_resuming_in, seconds)
            LiveTimerAction.START -> stringResource(R.string.court_live_starting_in, seconds)
            LiveTimerAction.END -> stringResource(R.string.court_live_ending_in, seconds)
            LiveTimerAction.ADD,
            LiveTimerAction.SET -> stringResource(R.string.court_live_changing_in, seconds)
        }
    OnePadelStatusLabel(
        label = label,
        icon = Icons.Rounded.Timer,
        kind = OnePadelStatusKind.Pending,
        modifier =
            Modifier
                .testTag("round.live.countdown")
                .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

private const val BLOCKED_ALPHA = 0.45f

// While blocked, dims the content, hides its semantics and swallows pointer input.
private fun Modifier.blockedWhile(blocked: Boolean): Modifier =
    if (!blocked) {
        this
    } else {
        this
            .alpha(BLOCKED_ALPHA)
            .clearAndSetSemantics {}
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Consumes every event for as long as blocked, so the content underneath never
                    // receives taps.
                    while (true) {
                        val event = awaitPointerEvent()
                        event.changes.forEach(PointerInputChange::consume)
                    }
                }
            }
    }
