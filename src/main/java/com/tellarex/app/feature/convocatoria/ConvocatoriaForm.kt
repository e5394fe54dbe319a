/*
 * Compose pieces for the convocatoria sheet: a scaffold with a header, a scrolling body and a
 * pinned bottom bar, plus a labelled field wrapper and input controls for capacity, date and time,
 * weekday and recurrence. The controls hold none of the edited value themselves; each receives the
 * current value and reports a new one through its onChange callback. The only local state is the
 * saveable flags that show a date or time dialog. Date and time values are shown and edited in the
 * zone given by ConvocatoriaTexts. ConvocatoriaTimeDialog serves both the date-time field and the
 * time-only field.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCounterKey
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelPageStack
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.series.ConvocatoriaLimits
import com.tellarex.core.series.OnePadelRecurrence

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

/**
 * Hoja de convocatoria: cabecera con «Cancelar» y título, contenido desplazable y barra
 * inferior fija, con imePadding para que el teclado no tape la barra.
 */
@Composable
internal fun ConvocatoriaSheetScaffold(
    title: String,
    onDismiss: () -> Unit,
    cancelTestTag: String? = null,
    bottomBar: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = OnePadelTheme.colors
    OnePadelSheet(onDismiss) {
        // imePadding on the outer column lifts the whole sheet, bottom bar included, above the
        // keyboard, so the bar is never hidden while a field is focused.
        Column(Modifier.fillMaxWidth().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onDismiss,
                    modifier = if (cancelTestTag != null) {
                        Modifier.testTag(cancelTestTag)
                    } else {
                        Modifier
                    },
                ) {
                    Text(stringResource(R.string.common_cancel), color = colors.content.link)
                }
                // weight(1f) gives the title all the width left between the cancel button and the
                // spacer, and maxLines = 1 keeps a long title from pushing the header taller.
                Text(
                    title,
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = colors.headers.title,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Contrapeso a la acción de cancelar: el título queda centrado de verdad.
                Spacer(Modifier.size(48.dp))
            }
            // weight(1f, fill = false) lets the body take at most the height left after the
            // header, divider and bar, without stretching to fill it. Short content keeps the bar
            // directly beneath it, and long content scrolls while the header and bar stay in
            // place.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                OnePadelPageStack(spacing = 24.dp, content = content)
            }
            OnePadelDivider()
            // navigationBarsPadding keeps the bar's buttons clear of the system navigation bar.
            Column(
                Modifier
                    .padding(horizontal = OnePadelLayout.pageMargin, vertical = 12.dp)
                    .navigationBarsPadding(),
            ) {
                bottomBar()
            }
        }
    }
}

/**
 * Campo con etiqueta en mayúsculas (tracking 1.1, SemiBold) sobre su contenido.
 */
@Composable
internal fun ConvocatoriaField(
    label: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The label is uppercased with the locale from OnePadelLocale.current() rather than the
        // device default, so case rules follow that locale.
        Text(
            label.uppercase(OnePadelLocale.current()),
            modifier = Modifier.semantics { heading() },
            color = OnePadelTheme.colors.details.metadata,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.1.sp,
            ),
        )
        // Content is laid out 10.dp below the label by the column's spacedBy arrangement.
        content()
    }
}

/**
 * Stepper de capacidad acotado a `ConvocatoriaLimits.CAPACITY`.
 */
@Composable
internal fun ConvocatoriaCapacityStepper(
    capacity: Int,
    onChange: (Int) -> Unit,
    testTagPrefix: String,
) {
    val colors = OnePadelTheme.colors
    // CAPACITY is read as an int range: first and last set the button limits and coerceIn clamps
    // every emitted value.
    val range = ConvocatoriaLimits.CAPACITY
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tabular style keeps each digit the same width, so the text does not shift as the
        // count changes.
        Text(
            stringResource(R.string.convocatoria_players_count, capacity),
            modifier = Modifier.weight(1f),
            color = colors.content.primary,
            style = MaterialTheme.typography.bodyLarge.tabular(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Decrease is disabled at the lower bound. Because the result is also clamped, a
            // capacity outside the range snaps back into it. For example, with a range of 2..8 and
            // a capacity of 10, minus is enabled (10 > 2) and emits 9 clamped to 8.
            OnePadelCounterKey(
                icon = Icons.Rounded.Remove,
                description = stringResource(R.string.setup_decrease),
                enabled = capacity > range.first,
                testTag = "$testTagPrefix.decrease",
                true,
                onClick = { onChange((capacity - 1).coerceIn(range)) },
            )
            // Increase is disabled at the upper bound, and its result is clamped the same way as
            // decrease.
            OnePadelCounterKey(
                icon = Icons.Rounded.Add,
                description = stringResource(R.string.setup_increase),
                enabled = capacity < range.last,
                testTag = "$testTagPrefix.increase",
                true,
                onClick = { onChange((capacity + 1).coerceIn(range)) },
            )
        }
    }
}

/**
 * Chips de fecha y hora que abren los diálogos de Material 3.
 */
@Composable
internal fun ConvocatoriaDateTimeField(
    value: Instant,
    onChange: (Instant) -> Unit,
    texts: ConvocatoriaTexts,
    testTag: String,
    /**
     * Sin chip de fecha, solo hora.
     */
    timeOnly: Boolean = false,
    /**
     * Primer día elegible en el selector de fecha; `null` no limita la fecha.
     */
    notBefore: LocalDate? = null,
) {
    // All display and editing goes through texts.zone, not the device zone, so the chips and the
    // pickers agree on which day and hour the instant falls on.
    val zone = texts.zone
    val local = value.atZone(zone)
    // rememberSaveable keeps an open dialog open across configuration changes and state
    // restoration.
    var showDate by rememberSaveable { mutableStateOf(false) }
    var showTime by rememberSaveable { mutableStateOf(false) }
    FlowRow(
        modifier = Modifier.testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With timeOnly the date chip is not shown, so showDate cannot be set and the date dialog
        // never opens.
        if (!timeOnly) {
            PickerPill(
                text = texts.dayLine(value),
                icon = Icons.Rounded.CalendarMonth,
                testTag = "$testTag.date",
                onClick = { showDate = true },
            )
        }
        PickerPill(
            text = texts.time(value),
            icon = Icons.Rounded.Schedule,
            testTag = "$testTag.time",
            onClick = { showTime = true },
        )
    }
    if (showDate) {
        // El DatePicker trabaja con milisegundos a medianoche UTC; al confirmar, el día
        // elegido conserva la hora local actual.
        val notBeforeUtcMillis =
            notBefore?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        // The initial selection is the local calendar date expressed as UTC midnight. Converting
        // through the local date first keeps the day shown on the chip. For example, 00:30 at
        // +02:00 is 22:30 UTC on the previous day.
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = local.toLocalDate()
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli(),
            selectableDates = object : SelectableDates {
                // Se compara el día entero: ambos valores son medianoche UTC.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // The floor day itself is selectable, because the comparison is >=.
                    val floor = notBeforeUtcMillis ?: return true
                    return utcTimeMillis >= floor
                }
            },
        )
        // On confirm, the selected millis are read as UTC to recover the calendar day, the current
        // local time of day is attached, and the result is resolved in the zone. If nothing is
        // selected, no change is emitted and the dialog still closes. A local time that falls in a
        // daylight-saving gap on the new day is moved forward by java.time.
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    dateState.selectedDateMillis?.let { millis ->
                        val updated = Instant.ofEpochMilli(millis)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                            .atTime(local.toLocalTime())
                            .atZone(zone)
                            .toInstant()
                        onChange(updated)
                    }
                    showDate = false
                }) { Text(stringResource(R.string.common_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showDate = false }) {
                    // Cancel and a tap outside both only close the dialog, so the value stays
                    // unchanged.
                    Text(stringResource(R.string.common_cancel))
                }
            },
        ) {
            DatePicker(state = dateState)
        }
    }
    if (showTime) {
        // The dialog starts at the local hour and minute. Confirming keeps the local calendar
        // date, replaces the time of day and resolves the result in the zone. LocalTime.of(hour,
        // minute) zeroes the seconds and nanos of the original instant.
        ConvocatoriaTimeDialog(
            hour = local.hour,
            minute = local.minute,
            onDismiss = { showTime = false },
            onConfirm = { hour, minute ->
                val updated = local.toLocalDate()
                    .atTime(LocalTime.of(hour, minute))
                    .atZone(zone)
                    .toInstant()
                onChange(updated)
                showTime = false
            },
        )
    }
}

/** Selector de solo hora (sin chip de fecha). */
@Composable
internal fun ConvocatoriaTimeField(
    time: LocalTime,
    onChange: (LocalTime) -> Unit,
    texts: ConvocatoriaTexts,
    testTag: String,
) {
    // Unlike ConvocatoriaDateTimeField, this field works on a plain LocalTime with no zone
    // conversion. Confirming also drops any seconds, because only hour and minute are passed back.
    var showTime by rememberSaveable { mutableStateOf(false) }
    PickerPill(
        text = texts.clockTime(time.hour, time.minute),
        icon = Icons.Rounded.Schedule,
        testTag = testTag,
        onClick = { showTime = true },
    )
    if (showTime) {
        ConvocatoriaTimeDialog(
            hour = time.hour,
            minute = time.minute,
            onDismiss = { showTime = false },
            onConfirm = { hour, minute ->
                onChange(LocalTime.of(hour, minute))
                showTime = false
            },
        )
    }
}

/**
 * Selector del día de la semana, una pieza por día.
 */
@Composable
internal fun ConvocatoriaWeekdayPicker(
    weekday: DayOfWeek,
    onChange: (DayOfWeek) -> Unit,
    texts: ConvocatoriaTexts,
    testTag: String,
) {
    val colors = OnePadelTheme.colors
    FlowRow(
        modifier = Modifier.testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // DayOfWeek.entries runs Monday to Sunday, so the pieces render in that order whatever the
        // texts' week start is.
        DayOfWeek.entries.forEach { day ->
            val selected = day == weekday
            val dayNumber = day.value % 7 + 1 // ISO lunes=1 → índice domingo-base.
            // Texts receive the Sunday-based number: Monday (1) becomes 2, Saturday (6) becomes 7
            // and Sunday (7) wraps to 1. The test tag keeps the ISO value instead.
            Text(
                texts.openingDayShort(dayNumber),
                modifier = Modifier
                    .defaultMinSize(
                        minWidth = OnePadelLayout.minTouchTarget,
                        minHeight = OnePadelLayout.minTouchTarget,
                    )
                    .clip(OnePadelLayout.controlShape)
                    .background(
                        if (selected) colors.actions.selection else colors.surfaces.raised,
                        OnePadelLayout.controlShape,
                    )
                    .clickable(role = Role.RadioButton) { onChange(day) }
                    .semantics {
                        // The RadioButton role plus selected lets accessibility services announce
                        // each piece as a choice in a group. The description gives the full
                        // weekday name instead of the short visible label.
                        this.selected = selected
                        contentDescription = texts.weekdayName(dayNumber)
                    }
                    .testTag("$testTag.${day.value}")
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                color = if (selected) colors.actions.label else colors.content.primary,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                ),
            )
        }
    }
}

/**
 * Only the selected hour/minute box and the selected AM/PM segment take theme colors; every other
 * color stays at the Material default.
 */
@Composable
private fun onePadelTimePickerColors(): TimePickerColors {
    val colors = OnePadelTheme.colors
    return TimePickerDefaults.colors(
        timeSelectorSelectedContainerColor = colors.actions.selection,
        timeSelectorSelectedContentColor = colors.actions.label,
        periodSelectorSelectedContainerColor = colors.actions.selection,
        periodSelectorSelectedContentColor = colors.actions.label,
    )
}

@Composable
internal fun ConvocatoriaTimeDialog(
    hour: Int,
    minute: Int,
    onDismiss: () -> Unit,
    onConfirm: (hour: Int, minute: Int) -> Unit,
) {
    // The hour and minute are used only when the state is created. Because callers remove the
    // dialog on close, each opening starts again from the values passed in. The 24-hour setting
    // comes from the convocatoria texts, not from the caller.
    val state = rememberTimePickerState(
        initialHour = hour,
        initialMinute = minute,
        is24Hour = rememberConvocatoriaTexts().uses24Hour,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(state.hour, state.minute) }) {
                Text(stringResource(R.string.common_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
        text = { TimePicker(state = state, colors = onePadelTimePickerColors()) },
    )
}

/**
 * Pastilla que abre un selector: icono y texto en cifras tabulares.
 */
@Composable
private fun PickerPill(
    text: String,
    icon: ImageVector,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Clipping before background and clickable keeps the press ripple inside the control shape.
    // The test tag sits on the clickable row, so tests can tap the pill directly.
    Row(
        modifier = Modifier
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .clip(OnePadelLayout.controlShape)
            .background(colors.surfaces.raised, OnePadelLayout.controlShape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(testTag)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; the text next to it carries
        // the meaning.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.details.icon,
        )
        // The value is drawn in the selection color to mark the pill as tappable, with tabular
        // digits so times and dates keep a steady width.
        Text(
            text,
            color = colors.actions.selection,
            style = MaterialTheme.typography.bodyLarge.tabular(),
        )
    }
}

/**
 * Lista en columna de las recurrencias, una fila con radio por opción.
 */
@Composable
internal fun ConvocatoriaRecurrencePicker(
    recurrence: OnePadelRecurrence,
    onChange: (OnePadelRecurrence) -> Unit,
    texts: ConvocatoriaTexts,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // One row is shown per enum entry, in declaration order. The test tag uses rawValue, so it
        // stays stable if display names change.
        OnePadelRecurrence.entries.forEach { option ->
            ConvocatoriaRadioRow(
                title = texts.recurrenceName(option),
                selected = option == recurrence,
                testTag = "recurrence.${option.rawValue}",
                onClick = { onChange(option) },
            )
        }
    }
}

/**
 * Fila con radio: toda la fila es la diana táctil y expone su estado seleccionado.
 */
@Composable
internal fun ConvocatoriaRadioRow(
    title: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The whole row is the click target, and it carries the RadioButton role and the selected
    // state for accessibility.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null makes the radio purely visual, so it is not a second touch target and
        // taps go to the row's clickable.
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(
                selectedColor = colors.actions.selection,
                unselectedColor = colors.details.icon,
            ),
        )
        // The selected option's title is also drawn in SemiBold, so the choice is visible beyond
        // the radio color alone.
        Text(
            title,
            color = colors.content.primary,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}
