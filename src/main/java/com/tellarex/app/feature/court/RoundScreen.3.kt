package com.tellarex.app.feature.court

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.rememberReduceMotion
import com.tellarex.watchlink.OnePadelRoundClockStretch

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
    val ringColor = when (stretch) {
        OnePadelRoundClockStretch.RUNNING -> colors.onCourt.timer
        OnePadelRoundClockStretch.STOPPED -> colors.onCourt.timerPaused
        else -> colors.results.favor
    }
    // A share of the full ring, held to 0..1. For example, 45 of 90 seconds gives 0.5, a half
    // circle of 180 degrees.
    val target = (seconds.toFloat() / duration).coerceIn(0f, 1f)
    val sweep by animateFloatAsState(
        targetValue = target,
        animationSpec = if (reduceMotion) {
            snap()
        } else {
            // This runs linear over 1,000 ms, so on a one-second tick the arc glides to each new
            // value instead of jumping.
            tween(durationMillis = 1_000, easing = LinearEasing)
        },
        label = "ring",
    )
    // A brief scale pulse at each tick, then back to rest.
    val pulse = remember { Animatable(1f) }
    // These keys restart the pulse on each new second, stretch change or reduce-motion change, and
    // cancel any pulse still running.
    LaunchedEffect(seconds, stretch, reduceMotion) {
        // With reduce motion on, the factor stays 1 and there is no pulse.
        val factor = if (reduceMotion) 1f else stretch.pulseScale
        if (factor == 1f) {
            // Snapping also resets a scale left part-way by a cancelled pulse.
            pulse.snapTo(1f)
        } else {
            // The pulse goes out in 120 ms and back in 400 ms, 520 ms in all, so it settles well
            // inside a one-second tick.
            pulse.animateTo(factor, tween(120, easing = FastOutSlowInEasing))
            pulse.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
        }
    }

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The ring keeps an 80 dp margin and is capped at 260 dp. A 300 dp width gives 220 dp; a
        // 400 dp width gives 260 dp.
        val diameter = minOf(maxWidth - 80.dp, 260.dp)
        val lineWidth = 26.dp
        Box(Modifier.size(diameter).scale(pulse.value), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val stroke = lineWidth.toPx()
                // Drawing is offset by half the stroke and shrunk by a full stroke, so the
                // round-capped line stays inside the canvas.
                val inset = stroke / 2
                val arcSize = Size(size.width - stroke, size.height - stroke)
                // Track
                drawArc(
                    color = colors.onCourt.timerTrack,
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
                verticalArrangement = Arrangement.spacedBy(OnePadelTheme.spacing.xxs),
            ) {
                if (timeIsUp) {
                    Text(
                        "TIME IS UP",
                        style = OnePadelTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = ringColor,
                    )
                } else {
                    Text(
                        timerLabel(seconds),
                        fontSize = RoundScreenMetrics.heroTimeText,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                        color = ringColor,
                        modifier = Modifier.semantics { contentDescription = spokenDuration(seconds) },
                    )
                }
                // PAUSED is shown under the time or under TIME IS UP.
                if (stretch == OnePadelRoundClockStretch.STOPPED) {
                    Text(
                        "PAUSED",
                        style = OnePadelTheme.typography.labelLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = colors.onCourt.cream,
                    )
                }
            }
        }
    }
}

private object RoundScreenMetrics {
    val heroTimeText = 52.sp
    val scorePanelText = 24.sp
}
