/*
 * Shows a minute value with minus and plus keys, plus a row of preset buttons, and reports each
 * change through onMinutesChange without keeping any state of its own. The shown number only
 * changes when the caller passes the new value back in as minutes. The keys change the value by
 * one through a local step function that stays within range. The presets set a value directly and
 * highlight the one equal to minutes. Key and Preset are private building blocks that draw one
 * button each and set its accessibility semantics.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelOpacity
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * Choix exact de durée en minutes, vérifié par une grande valeur centrale.
 */
@Composable
fun OnePadelDurationControl(
    minutes: Int,
    onMinutesChange: (Int) -> Unit,
    accessibilityTitle: String,
    unitLabel: String,
    spokenValue: (Int) -> String,
    modifier: Modifier = Modifier,
    range: IntRange = 1..90,
    presets: List<Int> = listOf(8, 10, 12, 15, 20),
    testTagPrefix: String = "duration",
) {
    val colors = OnePadelTheme.colors

    // Only values inside range reach the callback. For example, with minutes 90 and range 1..90,
    // step(1) computes 91 and does nothing.
    fun step(delta: Int) {
        val next = minutes + delta
        if (next in range) onMinutesChange(next)
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The minus key is disabled at the lower bound, so at minutes 1 it cannot be pressed
            // even though step would also reject 0.
            Key(
                icon = Icons.Rounded.Remove,
                enabled = minutes > range.first,
                label = "$accessibilityTitle −1",
                modifier = Modifier.testTag("$testTagPrefix.decrease"),
                onClick = { step(-1) },
            )

            // clearAndSetSemantics hides the two Text children from accessibility and replaces
            // them with a single node that announces the title and spokenValue(minutes), instead
            // of the bare digits and unit.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clearAndSetSemantics {
                        contentDescription = accessibilityTitle
                        stateDescription = spokenValue(minutes)
                    },
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = minutes.toString(),
                    style = OnePadelTheme.typography.timer,
                    color = colors.onCourt.marker,
                )
                Text(
                    text = unitLabel,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.content.secondary,
                )
            }

            // The plus key mirrors the minus key. It is disabled at range.last and its test tag
            // ends in ".increase".
            Key(
                icon = Icons.Rounded.Add,
                enabled = minutes < range.last,
                label = "$accessibilityTitle +1",
                modifier = Modifier.testTag("$testTagPrefix.increase"),
                onClick = { step(1) },
            )
        }

        // Preset taps pass their value straight to onMinutesChange and skip the range check that
        // step applies.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Passing this RowScope lets each Preset use weight(1f), so all presets share the row
            // width equally. A preset is marked selected only when it equals minutes exactly.
            presets.forEach { preset ->
                Preset(
                    scope = this,
                    preset = preset,
                    selected = preset == minutes,
                    spoken = spokenValue(preset),
                    prefix = testTagPrefix,
                    onClick = { onMinutesChange(preset) },
                )
            }
        }
    }
}

/**
 * Draws a 56 dp square button. When enabled is false, it fades to OnePadelOpacity.disabled and its
 * clickable ignores taps, but it keeps its label for accessibility.
 */
@Composable
private fun Key(
    icon: ImageVector,
    enabled: Boolean,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    Box(
        modifier = modifier
            .size(56.dp)
            .alpha(if (enabled) 1f else OnePadelOpacity.disabled)
            .clip(OnePadelLayout.controlShape)
            .background(colors.surfaces.raised)
            .border(1.dp, colors.details.separator, OnePadelLayout.controlShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the enclosing Box already carries the
        // label, which avoids announcing the button twice.
        Icon(imageVector = icon, contentDescription = null, tint = colors.onCourt.marker)
    }
}

/**
 * Draws one preset button with equal weight in the row and a minimum height of 44 dp. A selected
 * preset gets a thicker 2 dp border and the selection colours.
 */
@Composable
private fun Preset(
    scope: RowScope,
    preset: Int,
    selected: Boolean,
    spoken: String,
    prefix: String,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The with(scope) call is needed because weight only exists on RowScope, and Preset is not
    // declared as a RowScope extension.
    with(scope) {
        Box(
            modifier = Modifier
                .weight(1f)
                .defaultMinSize(minHeight = 44.dp)
                .clip(OnePadelLayout.controlShape)
                .background(if (selected) colors.onCourt.selectedField else colors.surfaces.raised)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) colors.actions.selection else colors.details.separator,
                    shape = OnePadelLayout.controlShape,
                )
                .clickable(role = Role.Button, onClick = onClick)
                .testTag("$prefix.preset.$preset")
                .semantics {
                    // The spoken text replaces the visible number for accessibility, and the
                    // selected flag lets assistive tools report which preset matches the current
                    // minutes.
                    contentDescription = spoken
                    this.selected = selected
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = preset.toString(),
                style = MaterialTheme.typography.labelLarge,
                color = if (selected) colors.actions.selection else colors.content.secondary,
            )
        }
    }
}
