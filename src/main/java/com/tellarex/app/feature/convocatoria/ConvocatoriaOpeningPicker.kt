/*
 * Lets the user choose when registration for a convocatoria opens. A null opening means it opens
 * on publish; otherwise it opens a set number of days before the game at a clock time.
 * ConvocatoriaOpeningPicker works out the game's weekday and shows the choice either as two radio
 * rows or as the compact OpeningMenuRow, and both call the same toPublish and toScheduled
 * callbacks. In the scheduled state it adds day cells, a time row that opens
 * ConvocatoriaTimeDialog, and an optional summary. Every edit goes out through onChange as a new
 * ConvocatoriaRegistrationOpening, so the caller must pass the updated value back in for the UI to
 * change.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.series.ConvocatoriaDates
import com.tellarex.core.series.ConvocatoriaOpening
import com.tellarex.core.series.OnePadelRecurrence

import java.time.Instant

/**
 * Picker for when the convocatoria opens for registration: right away on publish, or a number of
 * days before the game at a chosen time. [compact] shows a single menu row instead of two radio rows.
 */
@Composable
fun ConvocatoriaOpeningPicker(
    opening: ConvocatoriaRegistrationOpening?,
    onChange: (ConvocatoriaRegistrationOpening?) -> Unit,
    gameDate: Instant,
    recurrence: OnePadelRecurrence,
    texts: ConvocatoriaTexts,
    compact: Boolean = false,
) {
    val theme = OnePadelTheme.colors
    // The weekday is computed in texts.zone, and the same value feeds both the day options and the
    // summary, so the cells and the summary text use the same calendar day.
    val weekday = ConvocatoriaDates.weekday(gameDate, texts.zone)
    // The scheduled sub-options remember their last value so toggling off and back is non-destructive.
    val rememberedDays = remember { mutableStateOf(opening ?: ConvocatoriaOpening.SUGGESTED) }
    // rememberSaveable keeps the dialog open across configuration changes, while rememberedDays
    // above uses plain remember and so resets to the current opening or SUGGESTED when the state
    // is recreated.
    var showTimeDialog by rememberSaveable { mutableStateOf(false) }

    // Saves the current scheduled value before emitting null, so switching back restores the same
    // days and time. It is keyed on opening so the lambda captures the latest value rather than a
    // stale one.
    val toPublish: () -> Unit = remember(opening, onChange) {
        {
            opening?.let { rememberedDays.value = it }
            onChange(null)
        }
    }
    val toScheduled: () -> Unit = remember(onChange, opening) {
        {
            // This only emits when the opening is currently on publish, so re-selecting Scheduled
            // keeps the present days and time. On the first switch with no earlier schedule,
            // rememberedDays still holds ConvocatoriaOpening.SUGGESTED.
            if (opening == null) onChange(rememberedDays.value)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (compact) {
            // One menu row instead of two stacked radios.
            OpeningMenuRow(
                isScheduled = opening != null,
                texts = texts,
                onPublish = toPublish,
                onScheduled = toScheduled,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ConvocatoriaRadioRow(
                    title = texts.string(R.string.convocatoria_opening_on_publish),
                    selected = opening == null,
                    testTag = "opening.onPublish",
                    onClick = toPublish,
                )
                ConvocatoriaRadioRow(
                    title = texts.string(R.string.convocatoria_opening_scheduled),
                    selected = opening != null,
                    testTag = "opening.scheduled",
                    onClick = toScheduled,
                )
            }
        }

        // Inside this block opening is smart-cast to non-null, so the lambdas below can read its
        // hour, minute and daysBefore directly.
        if (opening != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ConvocatoriaOpening.dayOptions(weekday).forEach { option ->
                    val selected = option.daysBefore == opening.daysBefore
                    val cellLabel = texts.openingDayLabel(option)
                    // A day tap changes only daysBefore and keeps the time. For example, an
                    // opening of 2 days at 20:00 becomes 1 day at 20:00 when the cell with
                    // daysBefore 1 is tapped.
                    val selectDay: () -> Unit = remember(onChange, option, opening) {
                        {
                            onChange(
                                ConvocatoriaRegistrationOpening(
                                    daysBefore = option.daysBefore,
                                    hour = opening.hour,
                                    minute = opening.minute,
                                ),
                            )
                        }
                    }
                    val cellShape = RoundedCornerShape(10.dp)
                    // weight(1f) gives every day cell an equal width. clearAndSetSemantics
                    // replaces the inner Text semantics with cellLabel, so a screen reader
                    // announces one radio button per cell. Its onClick action runs the same
                    // selectDay as a touch and returns true to report that the action was handled.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                            .clip(cellShape)
                            .background(theme.surfaces.raised, cellShape)
                            .border(1.dp, if (selected) theme.headers.title else Color.Transparent, cellShape)
                            .clickable(onClick = selectDay)
                            .clearAndSetSemantics {
                                this.contentDescription = cellLabel
                                this.selected = selected
                                this.role = Role.RadioButton
                                onClick { selectDay(); true }
                            }
                            .testTag("opening.day.${option.daysBefore}")
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The visible text is the short weekday name, while cellLabel above is
                        // what accessibility services read.
                        Text(
                            text = texts.openingDayShort(option.weekday),
                            color = if (selected) theme.headers.title else theme.content.secondary,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                        // The icon stays in every cell and is only made transparent, so all cells
                        // keep the same height. Only the game-day option, where daysBefore is 0,
                        // shows the racket marker.
                        Icon(
                            imageVector = Icons.Rounded.SportsTennis,
                            contentDescription = null,
                            modifier = Modifier.size(10.dp).alpha(if (option.daysBefore == 0) 1f else 0f),
                            tint = if (selected) theme.headers.title else theme.content.secondary,
                        )
                    }
                }
            }

            // No remember keys are needed because the lambda only sets local dialog state.
            val openTimePicker = remember { { showTimeDialog = true } }
            Row(
                modifier = Modifier
                    .clip(OnePadelLayout.controlShape)
                    .clickable(role = Role.Button, onClick = openTimePicker)
                    .testTag("opening.time")
                    .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = theme.details.icon,
                )
                Text(
                    text = texts.clockTime(opening.hour, opening.minute),
                    modifier = Modifier
                        .background(theme.surfaces.raised, OnePadelLayout.controlShape)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = theme.actions.selection,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // openingSummary may return null, and then the summary row is left out entirely.
            texts.openingSummary(opening, recurrence, weekday)?.let { summary ->
                Row(
                    modifier = Modifier.testTag("opening.summary"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.LockOpen,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = theme.details.icon,
                    )
                    Text(summary, color = theme.content.secondary, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium))
                }
            }

            if (showTimeDialog) {
                // The current time is handed to the dialog as its starting value. The dialog
                // reports a new value through onConfirm and never edits opening itself.
                val openingHour = opening.hour
                val openingMinute = opening.minute
                val dismissDialog = remember { { showTimeDialog = false } }
                // Keeps daysBefore and replaces only the time, then closes the dialog after
                // onChange has been called. Dismissing without confirming leaves the opening
                // unchanged.
                val saveTime = remember(opening, onChange) {
                    { hour: Int, minute: Int ->
                        onChange(
                            ConvocatoriaRegistrationOpening(
                                daysBefore = opening.daysBefore,
                                hour = hour,
                                minute = minute,
                            ),
                        )
                        showTimeDialog = false
                    }
                }
                ConvocatoriaTimeDialog(
                    hour = openingHour,
                    minute = openingMinute,
                    onDismiss = dismissDialog,
                    onConfirm = saveTime,
                )
            }
        }
    }
}

/** Compact row for the opening choice: a value label with a dropdown menu. */
@Composable
private fun OpeningMenuRow(
    isScheduled: Boolean,
    texts: ConvocatoriaTexts,
    onPublish: () -> Unit,
    onScheduled: () -> Unit,
) {
    // Only the menu's expanded flag is local. Which option is selected comes entirely from
    // isScheduled.
    val theme = OnePadelTheme.colors
    var expanded by remember { mutableStateOf(false) }
    // The short label shows the current mode next to the row title, and the full option names
    // appear only inside the menu.
    val currentLabel = texts.string(
        if (isScheduled) R.string.convocatoria_opening_short_scheduled else R.string.convocatoria_opening_short_on_publish,
    )
    val openMenu = remember { { expanded = true } }
    // The whole row opens the menu. mergeDescendants combines the title and value texts into one
    // accessibility node with the drop-down-list role.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .clickable(role = Role.DropdownList, onClick = openMenu)
            .semantics(mergeDescendants = true) {}
            .testTag("opening.menu"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = texts.string(R.string.convocatoria_opening_row),
            modifier = Modifier.weight(1f),
            color = theme.content.primary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The Box anchors the DropdownMenu to the value label, so the menu opens next to it rather
        // than at the start of the row.
        Box {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(currentLabel, color = theme.content.secondary, style = MaterialTheme.typography.bodyLarge)
                Icon(Icons.Rounded.UnfoldMore, contentDescription = null, modifier = Modifier.size(18.dp), tint = theme.content.secondary)
            }
            val closeMenu = remember { { expanded = false } }
            DropdownMenu(expanded = expanded, onDismissRequest = closeMenu) {
                // The menu entries reuse the radio rows' test tags, so tests can select an option
                // by the same tag in either layout.
                listOf(
                    Triple(R.string.convocatoria_opening_on_publish, "opening.onPublish", onPublish),
                    Triple(R.string.convocatoria_opening_scheduled, "opening.scheduled", onScheduled),
                ).forEach { (labelRes, tag, select) ->
                    val runEntry = remember(select) {
                        {
                            // The menu closes before the choice runs. Picking Scheduled while
                            // already scheduled still closes the menu, even though toScheduled
                            // then does nothing.
                            expanded = false
                            select()
                        }
                    }
                    DropdownMenuItem(
                        text = { Text(texts.string(labelRes)) },
                        onClick = runEntry,
                        modifier = Modifier.testTag(tag),
                    )
                }
            }
        }
    }
}
