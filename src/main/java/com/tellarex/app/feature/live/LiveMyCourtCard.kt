/*
 * Renders the live-event card in Compose from a LiveSnapshot and the user's LiveMyCourt.
 * LiveMyCourtCard stacks four parts: a header with the phase label, a round row with a clock when
 * a round exists, the user's court line, and a standings button. Clock keeps its own ticking time
 * only while the round is active and reads the remaining seconds from the snapshot. CourtLine
 * branches on the court variant and uses pairText for localized partner and rival names. Every
 * test tag is built from tagPrefix so that several cards can be told apart.
 */
package com.tellarex.app.feature.live

import android.icu.text.ListFormatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Coffee
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellarex.app.R
import com.tellarex.app.feature.court.spokenClock
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.live.LiveMyCourt
import com.tellarex.core.live.LivePhase
import com.tellarex.core.live.LiveSnapshot
import kotlinx.coroutines.delay
import java.time.Instant
import kotlin.math.max

/**
 * Live card showing the current phase, the running round with its clock, the user's court
 * and a button to open the standings.
 */
@Composable
fun LiveMyCourtCard(
    snapshot: LiveSnapshot,
    myCourt: LiveMyCourt,
    tagPrefix: String,
    onSeeStandings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    OnePadelCard(modifier = modifier.testTag("$tagPrefix.live")) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The title takes a modifier so that the same Text can get weight(1f) in the Row
            // layout and a plain Modifier in the stacked layout.
            val title: @Composable (Modifier) -> Unit = { titleModifier ->
                Text(
                    text = stringResource(R.string.common_live),
                    modifier = titleModifier,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // ROUND_ACTIVE and PUBLISHED show a Confirmed label, and every other phase shows a
            // Pending one.
            val phaseStatus: @Composable () -> Unit = {
                OnePadelStatusLabel(
                    text = phaseText(snapshot.phase),
                    icon = phaseIcon(snapshot.phase),
                    kind = if (snapshot.phase == LivePhase.ROUND_ACTIVE || snapshot.phase == LivePhase.PUBLISHED) {
                        OnePadelStatusKind.Confirmed
                    } else {
                        OnePadelStatusKind.Pending
                    },
                )
            }
            // Large text sizes stack the header instead of sharing one line.
            if (isAccessibilityTextSize()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    title(Modifier)
                    phaseStatus()
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes the title fill the free width, which pushes the status
                    // label to the trailing edge.
                    title(Modifier.weight(1f))
                    phaseStatus()
                }
            }

            // Copying the value to a local lets the null check smart-cast it, and no round row is
            // drawn at all when round is null.
            val round = snapshot.round
            if (round != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // If tournament or roundCount is null, the title falls back to the string
                    // without a total, for example "round 3" instead of "round 3 of 5".
                    val total = snapshot.tournament?.roundCount
                    val roundTitle = if (total != null) {
                        stringResource(R.string.live_round_of, round.number, total)
                    } else {
                        stringResource(R.string.live_round, round.number)
                    }
                    Text(
                        text = roundTitle,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.content.primary,
                    )
                    // Clock draws nothing for phases outside active, paused and ready, so this row
                    // can hold only the round title.
                    Clock(snapshot = snapshot, tagPrefix = tagPrefix)
                }
            }

            CourtLine(myCourt = myCourt, tagPrefix = tagPrefix)

            OnePadelSecondaryButton(
                text = stringResource(R.string.live_see_standings),
                onClick = onSeeStandings,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(tagPrefix + ".live.standings"),
                leadingIcon = Icons.Rounded.FormatListNumbered,
            )
        }
    }
}

/**
 * Shows a mm:ss countdown, and only in ROUND_ACTIVE, ROUND_PAUSED or ROUND_READY. Any other phase
 * returns before any state is remembered. A paused or ready round keeps the time captured when the
 * clock was first composed, drawn in the paused colour.
 */
@Composable
private fun Clock(snapshot: LiveSnapshot, tagPrefix: String) {
    val innerSurface = OnePadelTheme.colors.onCourt
    val running = snapshot.phase == LivePhase.ROUND_ACTIVE

    if (!running && snapshot.phase != LivePhase.ROUND_PAUSED && snapshot.phase != LivePhase.ROUND_READY) {
        return
    }

    // While the round runs, refresh on each whole-second boundary; otherwise the time stays frozen.
    var now by remember { mutableStateOf(Instant.now()) }
    // The ticker exists only while running. When the phase leaves ROUND_ACTIVE, the LaunchedEffect
    // leaves composition and its loop is cancelled.
    if (running) {
        // Keying on snapshot.version restarts the loop each time a new snapshot version arrives,
        // so now is refreshed right away.
        LaunchedEffect(snapshot.version) {
            while (true) {
                now = Instant.now()
                // The delay waits until the next whole second. For example, at an epoch
                // millisecond ending in 234 it waits 1000 - 234 = 766 ms.
                delay(1000L - (now.toEpochMilli() % 1000L))
            }
        }
    }
    // A null result counts as zero, and max clamps any overrun so the clock stops at 00:00 instead
    // of showing a negative time.
    val remaining = snapshot.remainingSeconds(now) ?: 0
    val shown = max(0, remaining)
    val spoken = spokenClock(shown)
    // For example, 125 seconds gives "02:05". Minutes are not wrapped into hours, so 3725 seconds
    // gives "62:05".
    val text = "%02d:%02d".format(shown / 60, shown % 60)
    // The semantics are replaced with the spoken form so that screen readers announce the time
    // instead of reading the raw digits.
    Text(
        text = text,
        modifier = Modifier
            .testTag(tagPrefix + ".live.timer")
            .clearAndSetSemantics { contentDescription = spoken },
        style = OnePadelTheme.typography.timer.copy(fontSize = 28.sp),
        color = if (running) innerSurface.timer else innerSurface.timerPaused,
    )
}

@Composable
private fun CourtLine(myCourt: LiveMyCourt, tagPrefix: String) {
    val colors = OnePadelTheme.colors
    // Playing draws the court, the pair and an optional score. Resting draws a sit-out row.
    // Unknown draws nothing and carries no test tag.
    when (myCourt) {
        is LiveMyCourt.Playing -> {
            val court = stringResource(R.string.live_court_label, myCourt.court)
            val pair = pairText(myCourt.partner, myCourt.rivals)
            val score = myCourt.score
            // The accessibility summary joins the visible parts with ", ", and listOfNotNull drops
            // the score when it is null. For example, a court label, a pair text and a 6–4 score
            // become three comma-separated parts.
            val summary = listOfNotNull(
                court,
                pair,
                score?.let { "${it.mine}–${it.theirs}" },
            ).joinToString(", ")
            // clearAndSetSemantics merges the court, the pair and the score into one announcement
            // instead of three separate nodes.
            Column(
                modifier = Modifier
                    .testTag(tagPrefix + ".live.court")
                    .clearAndSetSemantics { contentDescription = summary },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = court,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.details.metadata,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = pair,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                        color = colors.content.primary,
                    )
                    // The score column is left out entirely when there is no score, so the pair
                    // text keeps the whole row.
                    if (score != null) {
                        Text(
                            text = "${score.mine}–${score.theirs}",
                            style = MaterialTheme.typography.titleLarge.tabular(),
                            color = colors.onCourt.marker,
                        )
                    }
                }
            }
        }
        LiveMyCourt.Resting -> Row(
            modifier = Modifier.testTag(tagPrefix + ".live.court"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative with no content description, and the sit-out text alone
            // carries the meaning.
            Icon(Icons.Rounded.Coffee, contentDescription = null, tint = colors.details.icon)
            Text(
                text = stringResource(R.string.live_sit_out),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.content.secondary,
            )
        }
        LiveMyCourt.Unknown -> Unit
    }
}

/**
 * Builds either "you" or "you and <partner>" from string resources. With no rivals it returns only
 * that. Otherwise it appends the versus string, joined by " · ", with the rival names formatted as
 * a locale-aware list through ListFormatter.
 */
@Composable
private fun pairText(partner: String?, rivals: List<String>): String {
    val teammate = if (partner == null) stringResource(R.string.live_you) else stringResource(R.string.live_you_and, partner)
    if (rivals.isEmpty()) return teammate
    // The first locale of the current configuration decides list joining, such as "A and B" in
    // English.
    val locale = LocalConfiguration.current.locales[0]
    val names = ListFormatter.getInstance(locale).format(rivals)
    return "$teammate · ${stringResource(R.string.live_versus, names)}"
}
