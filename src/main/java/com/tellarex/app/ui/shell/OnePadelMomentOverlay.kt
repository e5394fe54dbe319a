/*
 * Shows the organizer's current moment as a full-screen animated overlay, then reports it as shown
 * once the overlay has faded out. OnePadelMomentOverlay collects the moment and keys a MomentView
 * by the moment's id. MomentView runs a frame-clock loop that writes elapsed seconds into one
 * state. The Canvas scene (drawReta or drawRound) and the text alphas both read that state, and
 * haptic cues fire as the time passes them. finish() runs when the duration elapses or on a tap;
 * it fades the overlay and only then calls back with the id. The scene helpers share one
 * design-unit scale and the same center-Y functions, so the text lines up with the drawn shapes.
 */
package com.tellarex.app.ui.shell

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.theme.MomentsColors
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.rememberReduceMotion
import com.tellarex.core.organizer.OnePadelMoment
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Full-screen moments overlay.
 *
 * One eased timeline per moment drawn on a Canvas, with haptic cues at
 * fixed offsets and a 200ms fade-out on finish. With [rememberReduceMotion]
 * the animation is suppressed: static frame + single haptic + 250ms fade.
 * Tapping anywhere skips to the end.
 */
@Composable
fun OnePadelMomentOverlay() {
    val organizer = rememberAppContainer().organizer
    // When the collected value is null the composable emits nothing and returns, so no overlay is
    // shown.
    val moment = organizer.moment.collectAsStateWithLifecycle().value ?: return
    // One animation per identity: a newly queued moment starts fresh.
    key(moment.id) {
        // Remembered against organizer so the lambda keeps its identity across recompositions of
        // the same moment.
        val onShown = remember(organizer) {
            { id: String -> organizer.momentShown(id) }
        }
        // The callback runs only from finish(), after the fade-out has completed, not directly on
        // a tap.
        MomentView(moment, onShown)
    }
}

@Composable
private fun MomentView(moment: OnePadelMoment, onFinish: (String) -> Unit) {
    val reduceMotion = rememberReduceMotion()
    val colors = OnePadelTheme.colors.moments
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Overlay-wide alpha: starts at 1 and is animated to 0 by finish().
    val overallAlpha = remember { Animatable(1f) }
    // Seconds since the first frame. The LaunchedEffect loop writes it each frame, and both the
    // Canvas and the text alphas read it, so every frame redraws.
    val time = remember { mutableFloatStateOf(0f) }
    // Lets finish() run its fade and callback once, even when the timeline end and a tap both call
    // it.
    val finishing = remember { mutableStateOf(false) }
    // Loop length in seconds. At 1.1, RetaStarted outlasts its last cue (0.95) and its caption
    // fade, which ends at 1.05.
    val duration = when {
        reduceMotion -> 0.6f
        moment.kind is OnePadelMoment.Kind.RetaStarted -> 1.1f
        else -> 0.95f
    }

    // The first call sets finishing and launches the fade, and later calls return at once. Setting
    // finishing also stops the timeline loop at its next check.
    fun finish() {
        if (finishing.value) return
        finishing.value = true
        scope.launch {
            overallAlpha.animateTo(0f, animationSpec = tween(if (reduceMotion) 250 else 200))
            // Runs only after animateTo has finished. If the scope is cancelled first because the
            // view left composition, the callback never runs.
            onFinish(moment.id)
        }
    }

    // Keyed on Unit, so it runs once per MomentView; because the caller keys MomentView by moment
    // id, each new moment gets its own loop.
    LaunchedEffect(Unit) {
        // Timeline driven by the frame clock (nanosecond timestamps);
        // haptics fire once the timeline passes each cue offset.
        val start = withFrameNanos { it }
        // A mutable copy is consumed from the front. Cue lists are in ascending order, so each cue
        // fires exactly once, and several can fire in one late frame.
        val cues = hapticCues(moment.kind, reduceMotion).toMutableList()
        // Exits when time reaches duration or a tap has started finish(); the finish() after the
        // loop then returns at once if a tap already ran it.
        while (time.floatValue < duration && !finishing.value) {
            withFrameNanos { now ->
                time.floatValue = (now - start) / 1_000_000_000f
            }
            // Example: with reduce motion the single 0.1 s cue fires on the first frame whose time
            // is at least 0.1.
            while (cues.isNotEmpty() && cues.first().first <= time.floatValue) {
                cues.removeAt(0).second(view)
            }
        }
        finish()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .alpha(overallAlpha.value)
            .background(colors.backdrop)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { finish() }
            .clearAndSetSemantics { },
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // With reduce motion the text uses t = 1. The round label is then fully opaque, since
        // seg(1, 0.62, 0.85) = 1. The Reta caption gets seg(1, 0.85, 1.05) = 0.75, and
        // easeOut(0.75) ≈ 0.98.
        val t = if (reduceMotion) 1f else time.floatValue

        // Under reduce motion the Canvas is skipped entirely, leaving only the backdrop and text
        // as the static frame.
        if (!reduceMotion) {
            Canvas(Modifier.fillMaxSize()) {
                if (moment.kind is OnePadelMoment.Kind.RetaStarted) {
                    drawReta(time.floatValue.toDouble(), colors)
                } else {
                    drawRound(time.floatValue.toDouble(), colors)
                }
            }
        }

        // Example: a 1080x2340 px box gives min(2.687, 2.677) = 2.677, so height is the limit.
        val u = unit(widthPx, heightPx)
        when (val kind = moment.kind) {
            is OnePadelMoment.Kind.RetaStarted -> {
                // The text is centered 135 design units below the mark's center, which is 40 units
                // past the window's 95-unit half side, plus a further 30dp.
                val retaCy = retaCenterY(heightPx)
                // listOfNotNull drops the rounds entry when kind.rounds is null, leaving just the
                // player count with no separator.
                val caption = listOfNotNull(
                    pluralStringResource(R.plurals.setup_players_count, kind.players, kind.players),
                    kind.rounds?.let {
                        pluralStringResource(R.plurals.tournament_header_rounds, it, it)
                    },
                ).joinToString(" · ")
                Column(
                    modifier = Modifier
                        .centeredAt(widthPx / 2f, retaCy + u * 135f + with(density) { 30.dp.toPx() })
                        .padding(horizontal = 24.dp)
                        .alpha(easeOut(seg(t.toDouble(), 0.85, 1.05)).toFloat()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = kind.title,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.Bold,
                        ),
                        color = colors.title,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = caption,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.detail,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            is OnePadelMoment.Kind.RoundStarted -> {
                val roundCy = roundCenterY(heightPx)
                Column(
                    modifier = Modifier
                        .centeredAt(widthPx / 2f, roundCy)
                        .alpha(easeOut(seg(t.toDouble(), 0.62, 0.85)).toFloat()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val label = stringResource(R.string.court_round_of, kind.number, kind.total)
                        .uppercase()
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = colors.detail,
                    )
                    // The font size scales with u, like the ring, so the numbers keep their
                    // proportion to the drawing on any screen. "tnum" selects tabular figures.
                    Text(
                        text = clock(kind.seconds),
                        style = MaterialTheme.typography.displayLarge.copy(
                            fontSize = with(density) { (64f * u).toSp() },
                            fontWeight = FontWeight.SemiBold,
                            fontFeatureSettings = "tnum",
                        ),
                        color = colors.brand,
                    )
                }
            }
        }
    }
}

// ── Haptics ─────────────────────────────────────────────────────────────
private val light: (View) -> Unit = haptic(HapticFeedbackConstants.CLOCK_TICK)
private val medium: (View) -> Unit = haptic(HapticFeedbackConstants.VIRTUAL_KEY)
private val rigid: (View) -> Unit = haptic(HapticFeedbackConstants.KEYBOARD_TAP)
/**
 * HapticFeedbackConstants.CONFIRM exists only from API 30 (R); older devices use VIRTUAL_KEY
 * instead.
 */
private val success: (View) -> Unit = haptic(
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        HapticFeedbackConstants.CONFIRM
    } else {
        HapticFeedbackConstants.VIRTUAL_KEY
    },
)

/**
 * The Boolean returned by performHapticFeedback is ignored; the cue simply may not be felt.
 */
private fun haptic(constant: Int): (View) -> Unit = { v ->
    v.performHapticFeedback(constant)
}

/** Cue offsets in seconds along the moment's timeline. */
private fun hapticCues(kind: OnePadelMoment.Kind, reduceMotion: Boolean): List<Pair<Float, (View) -> Unit>> {
    // One cue at 0.1 s, well inside the 0.6 s reduced duration.
    if (reduceMotion) return listOf(0.1f to success)
    return if (kind is OnePadelMoment.Kind.RetaStarted) {
        // Offsets match drawReta: 0.32 and 0.55 are the bounce impacts, 0.82 starts the swell, and
        // 0.95 is where the swell ends. The list must stay in ascending order for the cue loop.
        listOf(0.32f to light, 0.55f to light, 0.82f to medium, 0.95f to success)
    } else {
        // 0.45 is where the court has settled into a ring and the arc starts in drawRound.
        listOf(0.45f to rigid)
    }
}

/**
 * Negative input clamps to 0. Examples: 605 gives "10:05", and 59 gives "0:59".
 */
private fun clock(seconds: Int): String {
    val s = max(0, seconds)
    return "%d:%02d".format(s / 60, s % 60)
}

// ── Scene geometry ──────────────────────────────────────────────────────
//
// Scenes are drawn in 402x874 design units and scaled by
// unit = min(w/402, h/874) so they keep their composition across devices.

private fun retaCenterY(height: Float) = height * 390f / 874f

private fun roundCenterY(height: Float) = height * 335f / 874f

/**
 * Measures the child with zero minimums so it wraps its content. It then takes the full incoming
 * size and places the child so its center lands at (x, y), with truncation to Int. The child may
 * extend past the bounds.
 */
private fun Modifier.centeredAt(x: Float, y: Float): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(
            (x - placeable.width / 2f).toInt(),
            (y - placeable.height / 2f).toInt(),
        )
    }
}

/**
 * Example: 1080x2340 px gives 2.677 px per design unit.
 */
private fun unit(width: Float, height: Float) = minOf(width / 402f, height / 874f)

private fun clamp(v: Double, lo: Double, hi: Double) = max(lo, min(hi, v))

/**
 * Cubic ease-out: 0 gives 0, 0.5 gives 0.875, and 1 gives 1.
 */
private fun easeOut(u: Double) = 1 - (1 - u).pow(3.0)

/**
 * Cubic ease-in-out: 0.25 gives 0.0625, 0.5 gives 0.5, and 0.75 gives 0.9375.
 */
private fun easeInOut(u: Double) = if (u < 0.5) 4 * u * u * u else 1 - (-2 * u + 2).pow(3.0) / 2

/**
 * Maps t in [a, b] to [0, 1] and clamps outside it. For example, seg(0.4, 0.32, 0.55) ≈ 0.348.
 * Needs b ≠ a.
 */
private fun seg(t: Double, a: Double, b: Double) = clamp((t - a) / (b - a), 0.0, 1.0)

/**
 * Callers pass clamped seg values, so results stay between a and b.
 */
private fun lerp(a: Double, b: Double, u: Double) = a + (b - a) * u

/** Window mark reveal, then the ball bouncing through it, squashed at the impacts and swelling at the end. */
private fun DrawScope.drawReta(t: Double, colors: MomentsColors) {
    val u = unit(size.width, size.height).toDouble()
    val cx = size.width / 2.0
    val cy = retaCenterY(size.height).toDouble()

    // Window side is 190 design units and ball radius 14, both scaled by u.
    val win = 190.0 * u
    val ballR = 14.0 * u

    // Over the first 0.15 s the mark scales from 0.86 to 1 and its alpha goes from 0 to 1.
    val winReveal = easeOut(seg(t, 0.0, 0.15))
    val winScale = lerp(0.86, 1.0, winReveal)
    // Shifts the center bar 2 units right around the first impact (0.32) and 2 units left around
    // the second (0.55).
    val barNudge = when {
        t > 0.28 && t < 0.36 -> 2 * u
        t > 0.51 && t < 0.59 -> -2 * u
        else -> 0.0
    }
    // The origin moves to the mark's center, so scaling about Offset.Zero grows the mark in place.
    translate(cx.toFloat(), cy.toFloat()) {
        scale(winScale.toFloat(), pivot = Offset.Zero) {
            drawRoundRect(
                color = colors.brand,
                topLeft = Offset((-win / 2).toFloat(), (-win / 2).toFloat()),
                size = Size(win.toFloat(), win.toFloat()),
                cornerRadius = CornerRadius((0.205 * win).toFloat(), (0.205 * win).toFloat()),
                style = Stroke(width = (0.07 * win).toFloat()),
                alpha = winReveal.toFloat(),
            )
            // A vertical bar centered on x = 0: 0.07·win wide, running from −0.24·win to about
            // 0.235·win.
            drawRoundRect(
                color = colors.brand,
                topLeft = Offset((-win * 0.035 + barNudge).toFloat(), (-win * 0.24).toFloat()),
                size = Size((0.07 * win).toFloat(), (0.475 * win).toFloat()),
                cornerRadius = CornerRadius((win * 0.035).toFloat(), (win * 0.035).toFloat()),
                alpha = winReveal.toFloat(),
            )
        }
    }

    // The ball appears only once the reveal is complete.
    if (t < 0.15) return

    // The bounce level, 0.33·win below center, lies inside the frame's lower edge at 0.5·win.
    val gapY = cy + 0.33 * win
    // Resting spot, used from t = 0.82 on.
    var bx = cx + win * 0.30
    var by = cy - win * 0.30
    var swell = 1.0
    var squash = 1.0
    // Phase 1: the ball drops from upper left to gapY. Using seg² for y makes the fall accelerate.
    if (t < 0.32) {
        val seg = seg(t, 0.15, 0.32)
        bx = lerp(cx - win * 0.30, cx - win * 0.22, seg)
        by = lerp(cy - win * 0.40, gapY, seg * seg)
    } else if (t < 0.55) {
        // Phase 2 crosses left to right. 4s(1−s) peaks at 1 when s = 0.5, so the ball rises
        // 0.46·win above gapY and lands back on it at 0.55.
        val seg = seg(t, 0.32, 0.55)
        bx = lerp(cx - win * 0.22, cx + win * 0.20, seg)
        by = gapY - win * 0.46 * 4 * seg * (1 - seg)
    } else if (t < 0.82) {
        // Phase 3 adds a 0.22·win hop to a straight path. At seg = 1 it ends exactly at the
        // resting spot, so nothing jumps at 0.82.
        val seg = seg(t, 0.55, 0.82)
        bx = lerp(cx + win * 0.20, cx + win * 0.30, seg)
        by = lerp(gapY, cy - win * 0.30, seg) - win * 0.22 * 4 * seg * (1 - seg)
    }
    // Within ±0.05 s of each impact the ball flattens. At the impact squash is 0.65, and 0.025 s
    // away it is 0.825. The two windows never overlap.
    for (impact in listOf(0.32, 0.55)) {
        val k = t - impact
        if (abs(k) < 0.05) {
            squash = 1 - (1 - abs(k) / 0.05) * 0.35
        }
    }
    // The ball jumps to 1.35× radius at 0.82 and shrinks back to 1× by 0.95.
    if (t >= 0.82) swell = 1 + max(0.0, 1 - seg(t, 0.82, 0.95)) * 0.35
    // A faint halo while the ball moves: radius 1.6·ballR, so the 3.2·ballR size is its diameter.
    if (t > 0.17 && t < 0.82) {
        val ghostR = 1.6 * ballR
        drawOval(
            color = colors.ball,
            topLeft = Offset((bx - ghostR).toFloat(), (by - ghostR).toFloat()),
            size = Size((3.2 * ballR).toFloat(), (3.2 * ballR).toFloat()),
            alpha = 0.10f,
        )
    }
    val r = ballR * swell
    // Example: squash 0.65 gives rx ≈ 1.24r and ry = 0.65r, a wider, flatter ball.
    val rx = r / sqrt(squash)
    val ry = r * squash
    drawOval(
        color = colors.ball,
        topLeft = Offset((bx - rx).toFloat(), (by - ry).toFloat()),
        size = Size((2 * rx).toFloat(), (2 * ry).toFloat()),
    )
}

/** Court outline rotating and morphing into a ring, then a progress arc
 *  traced by the ball. */
private fun DrawScope.drawRound(t: Double, colors: MomentsColors) {
    val u = unit(size.width, size.height).toDouble()
    val cx = size.width / 2f
    val cy = roundCenterY(size.height)

    // Eased 0 to 1 over the first 0.45 s, driving the whole court-to-ring morph.
    val settle = easeInOut(seg(t, 0.0, 0.45))
    // Goes from a 300x150 rectangle with corner 4 to 250x250 with corner 125, half the side, which
    // draws a circle of radius 125 units. It also turns 90°.
    val w = (lerp(300.0, 250.0, settle) * u).toFloat()
    val h = (lerp(150.0, 250.0, settle) * u).toFloat()
    val corner = (lerp(4.0, 125.0, settle) * u).toFloat()
    val rotation = lerp(0.0, 90.0, settle)
    // With easeInOut, settle passes 0.5 at t = 0.225, where the outline changes color.
    val beforeHalfway = settle < 0.5

    translate(cx, cy) {
        rotate(rotation.toFloat(), pivot = Offset.Zero) {
            drawRoundRect(
                color = if (beforeHalfway) colors.courtLine else colors.ring,
                topLeft = Offset(-w / 2f, -h / 2f),
                size = Size(w, h),
                cornerRadius = CornerRadius(corner, corner),
                style = Stroke(width = (lerp(1.2, 14.0, settle) * u).toFloat()),
                alpha = lerp(0.65, 1.0, settle).toFloat(),
            )
            // Three vertical lines (center and quarters) plus two horizontal stubs in the outer
            // quarters, drawn in the rotating frame and faded out by t = 0.22.
            val divider = Path().apply {
                for (dx in listOf(-w / 4f, 0f, w / 4f)) {
                    moveTo(dx, -h / 2f)
                    lineTo(dx, h / 2f)
                }
                moveTo(-w / 2f, 0f)
                lineTo(-w / 4f, 0f)
                moveTo(w / 4f, 0f)
                lineTo(w / 2f, 0f)
            }
            drawPath(
                path = divider,
                color = colors.courtLine,
                alpha = ((1 - seg(t, 0.0, 0.22)) * 0.65).toFloat(),
                style = Stroke(width = (1.2 * u).toFloat()),
            )
            // A ball at (0.18w, 0.2h) in the rotating frame, faded out by t = 0.12.
            val dot = (7.0 * u).toFloat()
            drawOval(
                color = colors.ball,
                topLeft = Offset(w * 0.18f - dot, h * 0.2f - dot),
                size = Size(dot * 2f, dot * 2f),
                alpha = (1 - seg(t, 0.0, 0.12)).toFloat(),
            )
        }
    }

    // The arc starts at the top (−90°) and sweeps clockwise between 0.45 and 0.8. For example, t =
    // 0.625 gives 180°. It is skipped at zero sweep.
    val ringSeg = seg(t, 0.45, 0.8)
    val ringR = (112.0 * u).toFloat()
    if (ringSeg > 0) {
        drawArc(
            color = colors.brand,
            startAngle = -90f,
            sweepAngle = (360 * ringSeg).toFloat(),
            useCenter = false,
            topLeft = Offset(cx - ringR, cy - ringR),
            size = Size(ringR * 2f, ringR * 2f),
            style = Stroke(width = (14.0 * u).toFloat(), cap = StrokeCap.Round),
        )
    }
    // Size factor for the tip ball. Over 0.45–0.55 the (1 + (1 − p)·0.4) term lifts its growth: p
    // = 0.5 gives 0.6, and p = 1 gives 1. It fades to 0 over 0.8–0.88.
    val progress = easeOut(seg(t, 0.45, 0.55))
    val breath = progress * (1 + (1 - progress) * 0.4) * (1 - seg(t, 0.8, 0.88))
    if (breath > 0) {
        // Uses the same −90° start and clockwise sweep as the arc (y points down), so the ball
        // rides the arc's leading end.
        val angle = ringSeg * 2 * PI - PI / 2
        val dotX = cx + cos(angle).toFloat() * ringR
        val dotY = cy + ringR * sin(angle).toFloat()
        val ballR = (13.0 * u * breath).toFloat()
        drawOval(
            color = colors.ball,
            topLeft = Offset(dotX - ballR, dotY - ballR),
            size = Size(ballR * 2f, ballR * 2f),
        )
    }
}
