package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellarex.app.R
import com.tellarex.app.platform.round.RoundClock
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDurationControl
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * The text shrinks from 72 sp to no less than 36 sp to keep the time on one line.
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
    roundNumber: Int,
    timeRemainingSeconds: Int,
    onChanged: (Int) -> Unit,
    enabled: Boolean = true,
) {
    // The same label serves as the visible heading and the control's label.
    val label = stringResource(R.string.court_time_per_round)
    val minuteUnit = stringResource(R.string.court_minutes_unit)
    // Resources is read here so that the plural lookup in the value-text lambda does not need a
    // composable call.
    val resources = LocalResources.current
    OnePadelCard(modifier = Modifier.blockedWhile(!enabled)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                label,
                color = OnePadelTheme.colors.details.metadata,
                style = MaterialTheme.typography.labelMedium,
            )
            // Integer division drops leftover seconds and the floor keeps at least 1 minute, so 90
            // s shows 1 and 30 s also shows 1. Any change reports whole minutes in seconds, so
            // picking 2 sends 120. The round number keeps each card's test tag distinct.
            OnePadelDurationControl(
                selectedMinutes = maxOf(1, timeRemainingSeconds / 60),
                onMinutesChange = { onChanged(it * 60) },
                label = label,
                minuteUnitText = minuteUnit,
                selectedValueText = { minutes ->
                    resources.getQuantityString(R.plurals.court_minutes_per_round, minutes, minutes)
                },
                testTag = "round.duration.$roundNumber",
            )
        }
    }
}
