/*
 * Builds the overflow menu on a convocatoria detail screen and the three confirmation sheets its
 * destructive entries lead to. The menu performs no action itself: each entry closes the menu and
 * hands a DetailSheet value to the caller's open callback, which decides what to show next. Which
 * entries appear depends on whether the facts describe a recurring series, and whether they are
 * enabled combines the caller's ready flag with facts such as canEditDate. Each confirmation sheet
 * assembles its message from localized strings through ConvocatoriaTexts and passes it, with one
 * red destructive action and a "no" dismissal, to ConvocatoriaActionSheet.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag

import com.tellarex.app.R
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.SeriesDeletionSummary
import com.tellarex.core.series.ConvocatoriaDetailFacts

/** Series and date ownership menu. */
@Composable
internal fun ConvocatoriaManageMenu(
    facts: ConvocatoriaDetailFacts,
    ready: Boolean,
    texts: ConvocatoriaTexts,
    open: (DetailSheet) -> Unit,
) {
    // Expanded state of the dropdown; remember keeps it across recompositions, so it starts closed
    // and returns to closed only when an entry is tapped or the menu is dismissed.
    val open_menu = remember { mutableStateOf(false) }
    // Destructive colour is read once here and shared by every destructive entry built by item
    // below.
    val clay = OnePadelTheme.colors.states.destructive
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { open_menu.value = true },
            modifier = Modifier.testTag("convocatoria.more"),
        ) {
            Icon(Icons.Rounded.MoreVert, texts.string(R.string.convocatoria_settings_menu))
        }
        // The menu shows while open_menu is true; dismissing it by tapping outside or pressing
        // back sets it to false.
        DropdownMenu(open_menu.value, { open_menu.value = false }) {
            // Local builder so every entry shares the same layout and click handling; it can reach
            // open_menu, clay and open from the enclosing scope.
            @Composable
            fun item(
                label: String,
                icon: ImageVector,
                enabled: Boolean,
                tag: String,
                destructive: Boolean,
                target: DetailSheet,
            ) {
                // Destructive entries use clay for both text and leading icon, while all others
                // keep the default menu colours.
                val colors =
                    if (destructive) {
                        MenuDefaults.itemColors(
                            textColor = clay,
                            leadingIconColor = clay,
                        )
                    } else {
                        MenuDefaults.itemColors()
                    }
                // The click first collapses the menu and then calls open, so the dropdown is
                // already closing when the caller reacts to the chosen sheet.
                DropdownMenuItem(
                    text = { Text(label) },
                    leadingIcon = { Icon(icon, null) },
                    onClick = {
                        open_menu.value = false
                        open(target)
                    },
                    enabled = enabled,
                    modifier = Modifier.testTag(tag),
                    colors = colors,
                )
            }
            // Play now appears in both branches whenever showsPlayNow is set, and it is enabled
            // only when ready and startAvailability.canStart are both true.
            if (facts.showsPlayNow) {
                item(
                    texts.string(R.string.convocatoria_play_now),
                    Icons.Rounded.PlayArrow,
                    ready && facts.startAvailability.canStart,
                    "convocatoria.playNow",
                    false,
                    DetailSheet.ConfirmPlayNow,
                )
            }
            // A recurring series gets five entries: edit date, edit series and add date, then a
            // divider, then cancel date and delete series. A one-off convocatoria gets only edit
            // and delete.
            if (facts.isRecurring) {
                // Picks "next date" or "this date" wording for both the edit and the cancel
                // labels, so the two labels always agree.
                val selected_next = facts.isNextDate
                // Uses the same test tag and target as the one-off edit entry, so the caller
                // handles EditDate the same way in both branches.
                item(
                    texts.string(
                        if (selected_next) R.string.convocatoria_menu_edit_next_date
                        else R.string.convocatoria_menu_edit_this_date,
                    ),
                    Icons.Rounded.Edit,
                    ready && facts.canEditDate,
                    "convocatoria.editDate",
                    false,
                    DetailSheet.EditDate,
                )
                // Series-level entries depend only on ready, not on canEditDate, so they stay
                // enabled even when the selected date cannot be edited.
                item(
                    texts.string(R.string.convocatoria_menu_edit_series),
                    Icons.Rounded.Repeat,
                    ready,
                    "convocatoria.editSeries",
                    false,
                    DetailSheet.EditSeries,
                )
                item(
                    texts.string(R.string.convocatoria_menu_add_date),
                    Icons.Rounded.EditCalendar,
                    ready,
                    "convocatoria.addDate",
                    false,
                    DetailSheet.AddDate,
                )
                // The divider separates the destructive entries from the editing ones.
                HorizontalDivider()
                // Cancelling a date uses the same enablement rule as editing it: both need ready
                // and canEditDate.
                item(
                    texts.string(
                        if (selected_next) R.string.convocatoria_menu_cancel_next_date
                        else R.string.convocatoria_menu_cancel_this_date,
                    ),
                    Icons.Rounded.EventBusy,
                    ready && facts.canEditDate,
                    "convocatoria.cancelDate",
                    true,
                    DetailSheet.ConfirmCancelDate,
                )
                item(
                    texts.string(R.string.convocatoria_menu_delete_series),
                    Icons.Rounded.Delete,
                    ready,
                    "convocatoria.deleteSeries",
                    true,
                    DetailSheet.ConfirmDeleteSeries,
                )
            } else {
                // Generic edit label, gated exactly like the recurring "edit date" entry.
                item(
                    texts.string(R.string.convocatoria_menu_edit),
                    Icons.Rounded.Edit,
                    ready && facts.canEditDate,
                    "convocatoria.editDate",
                    false,
                    DetailSheet.EditDate,
                )
                HorizontalDivider()
                // Opens ConfirmDeleteOnce rather than ConfirmDeleteSeries, which leads to the
                // one-off deletion sheet below.
                item(
                    texts.string(R.string.convocatoria_menu_delete),
                    Icons.Rounded.Delete,
                    ready,
                    "convocatoria.delete",
                    true,
                    DetailSheet.ConfirmDeleteOnce,
                )
            }
        }
    }
}

/** Confirmation sheet for cancelling a single date. */
@Composable
internal fun ConvocatoriaCancelDateConfirmation(
    facts: ConvocatoriaDetailFacts,
    texts: ConvocatoriaTexts,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Term passed into the cancel message as its first argument, next to the formatted date.
    val item = texts.string(R.string.common_term_one)
    // Null when startsAt is null, and then no date sentence is produced.
    val date =
        facts.startsAt?.let { timestamp -> texts.dateInSentence(timestamp) }
    // listOfNotNull drops any null part before joining with single spaces. With no start time, the
    // message keeps only the notify sentence and the "others stay" sentence.
    val message =
        listOfNotNull(
            date?.let { timestamp ->
                texts.string(R.string.convocatoria_cancel_message, item, timestamp)
            },
            texts.notifyPeople(facts.othersSignedUp),
            texts.string(R.string.convocatoria_cancel_others_stay),
        ).joinToString(" ")
    // The question names the next date or this date, chosen the same way as the menu labels.
    ConvocatoriaActionSheet(
        title =
            texts.string(
                if (facts.isNextDate) R.string.convocatoria_cancel_next_question
                else R.string.convocatoria_cancel_this_question,
            ),
        message = message,
        actions =
            listOf(
                ConvocatoriaSheetAction(
                    title = texts.string(R.string.convocatoria_cancel_confirm),
                    destructive = true,
                    red = true,
                    onClick = onConfirm,
                ),
            ),
        onDismiss = onDismiss,
        dismissText = texts.string(R.string.convocatoria_confirm_no),
        testTag = "convocatoria.cancelDate.confirmation",
    )
}

/** Confirmation sheet for deleting a whole series; calls [onAppear] once when shown. */
@Composable
internal fun ConvocatoriaDeleteSeriesConfirmation(
    facts: ConvocatoriaDetailFacts,
    summary: SeriesDeletionSummary?,
    texts: ConvocatoriaTexts,
    onAppear: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // LaunchedEffect keyed on Unit runs onAppear once when the sheet enters composition, not on
    // later recompositions, such as when summary arrives.
    LaunchedEffect(Unit) { onAppear() }
    val name = facts.name.name
    // Three cases: a null summary gives the "unknown" sentence, zero upcoming dates gives the "no
    // dates" sentence, and otherwise the plural resource is used. For example, 3 dates selects the
    // plural form for 3 and formats 3 and the series name into it.
    val counts =
        summary?.let { value ->
            when {
                value.upcomingDates == 0 ->
                    texts.string(R.string.convocatoria_delete_series_no_dates, name)
                else ->
                    texts.quantity(
                        R.plurals.convocatoria_delete_series_dates,
                        value.upcomingDates,
                        value.upcomingDates,
                        name,
                    )
            }
        } ?: texts.string(R.string.convocatoria_delete_series_dates_unknown, name)
    // Falls back to the generic notify sentence when either summary or its people value is null.
    val people =
        summary?.people?.let(texts::notifyPeople)
            ?: texts.string(R.string.convocatoria_notify_people)
    // History sentence filled with the plural term; the one-off deletion sheet builds the same
    // sentence.
    val archive =
        texts.string(R.string.convocatoria_delete_history, texts.string(R.string.common_term_many))
    ConvocatoriaActionSheet(
        title = texts.string(R.string.convocatoria_delete_series_question),
        message = listOfNotNull(counts, people, archive).joinToString(" "),
        actions =
            listOf(
                ConvocatoriaSheetAction(
                    title = texts.string(R.string.convocatoria_delete_confirm),
                    destructive = true,
                    red = true,
                    onClick = onConfirm,
                ),
            ),
        onDismiss = onDismiss,
        dismissText = texts.string(R.string.convocatoria_confirm_no),
        testTag = "convocatoria.deleteSeries.confirmation",
    )
}

/** Confirmation sheet for deleting a non-recurring convocatoria. */
@Composable
internal fun ConvocatoriaDeleteOnceConfirmation(
    facts: ConvocatoriaDetailFacts,
    texts: ConvocatoriaTexts,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Chooses by others signed up: exactly 1 gives the singular message, more than 1 gives the
    // count form (4 formats as 4), and 0 or anything lower gives the "nobody" message.
    val message =
        when {
            facts.othersSignedUp == 1 ->
                texts.string(R.string.convocatoria_delete_message_one)
            facts.othersSignedUp > 1 ->
                texts.string(R.string.convocatoria_delete_message_many, facts.othersSignedUp)
            else -> texts.string(R.string.convocatoria_delete_message_nobody)
        }
    val archive =
        texts.string(R.string.convocatoria_delete_history, texts.string(R.string.common_term_many))
    // The message always has both parts joined by one space, because neither part can be null
    // here.
    ConvocatoriaActionSheet(
        title = texts.string(R.string.convocatoria_delete_question_once),
        message = "$message $archive",
        actions =
            listOf(
                ConvocatoriaSheetAction(
                    title = texts.string(R.string.convocatoria_delete_confirm),
                    destructive = true,
                    red = true,
                    onClick = onConfirm,
                ),
            ),
        onDismiss = onDismiss,
        dismissText = texts.string(R.string.convocatoria_confirm_no),
        testTag = "convocatoria.delete.confirmation",
    )
}
