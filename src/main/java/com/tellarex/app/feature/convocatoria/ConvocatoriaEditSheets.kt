/*
 * Three Compose sheets let the user edit one date, edit a series' settings, or add a date to a
 * series. Each sheet copies `initial` into a local draft, replaces that draft through `copy`
 * whenever a field changes, and hands the result to `onSave` only when the bottom button is
 * pressed. The caller owns the saving flag and any save error, and passes them back in. In the
 * date sheet, capacity changes are also reported to the caller, whose answering `preview` is shown
 * by `DemotionNotice` only once it matches the draft's current capacity.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelAliasField
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelRetaNameLine
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.SeriesFollowPolicy
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.series.ConvocatoriaDateDraft
import com.tellarex.core.series.ConvocatoriaDemotionPreview
import com.tellarex.core.series.ConvocatoriaError
import com.tellarex.core.series.ConvocatoriaNewDateDraft
import com.tellarex.core.series.ConvocatoriaPlaceSearch
import com.tellarex.core.series.ConvocatoriaSeriesDraft
import java.time.Instant
import java.time.LocalDate

/**
 * Edits a single date: name line and alias, date and time, places and site.
 *
 * [onCapacityChange] receives the new capacity together with the draft's
 * taken count, so the caller can supply a matching [preview] of who would be
 * demoted.
 */
@Composable
fun ConvocatoriaEditDateSheet(
    title: String,
    initial: ConvocatoriaDateDraft,
    preview: ConvocatoriaDemotionPreview?,
    search: ConvocatoriaPlaceSearch,
    isSaving: Boolean,
    error: ConvocatoriaError?,
    texts: ConvocatoriaTexts,
    onCapacityChange: (capacity: Int, confirmedCount: Int) -> Unit,
    onSave: (ConvocatoriaDateDraft) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is seeded from `initial` in an unkeyed `remember`, so later changes to `initial`
    // do not reset the user's edits while the sheet stays in composition.
    var draft by remember { mutableStateOf(initial) }
    val secondary = OnePadelTheme.colors.content.secondary

    // Save is disabled while saving or while `draft.canSave` is false, and it passes the whole
    // current draft. Unlike the add sheet, pressing it does not dismiss the sheet, so closing on
    // success is left to the caller.
    ConvocatoriaSheetScaffold(
        title = title,
        onDismiss = onDismiss,
        cancelTestTag = "dateEdit.cancel",
        bottomBar = {
            OnePadelPrimaryButton(
                text = texts.string(if (isSaving) R.string.convocatoria_saving else R.string.convocatoria_save_changes),
                onClick = { onSave(draft) },
                modifier = Modifier.testTag("dateEdit.save"),
                enabled = !isSaving && draft.canSave,
            )
        },
    ) {
        // The explanation only applies to dates that belong to a series.
        if (!draft.isOnce) {
            Text(
                text = texts.string(R.string.convocatoria_edit_date_explanation),
                color = secondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("dateEdit.explanation"),
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The name line has no change callback; it shows `draft.name` in the texts' dialect,
            // and only the alias can be edited.
            OnePadelRetaNameLine(draft.name(texts.dialect), "dateEdit.name")
            OnePadelAliasField(draft.alias, { draft = draft.copy(alias = it) }, "dateEdit.alias")
        }

        ConvocatoriaField(texts.string(R.string.convocatoria_field_date_time)) {
            // `notBefore` is today's date in `texts.zone`, computed again on each recomposition,
            // so the picker's lower bound follows the local date and not the device default zone.
            ConvocatoriaDateTimeField(
                value = draft.startsAt,
                onChange = { draft = draft.copy(startsAt = it) },
                texts = texts,
                testTag = "dateEdit.startsAt",
                notBefore = LocalDate.now(texts.zone),
            )
        }

        ConvocatoriaField(texts.string(R.string.convocatoria_field_places)) {
            // The draft is updated before the caller is told, and the callback gets the new
            // capacity `it` rather than reading it back. `draft.taken` goes alongside as the
            // confirmed count. For example, stepping from 8 to 6 sends (6, taken). Any preview
            // still built for 8 stays hidden until one for 6 arrives.
            ConvocatoriaCapacityStepper(
                capacity = draft.capacity,
                onChange = {
                    draft = draft.copy(capacity = it)
                    onCapacityChange(it, draft.taken)
                },
                testTagPrefix = "dateEdit.capacity",
            )
            // The notice sits under the stepper so warnings appear next to the places value that
            // caused them.
            DemotionNotice(draft = draft, preview = preview, texts = texts)
        }

        // Site editing works on the nested `draft.site` value, and each change from the site
        // fields is copied back into the date draft.
        ConvocatoriaSiteFields(
            draft = draft.site,
            onDraftChange = { draft = draft.copy(site = it) },
            search = search,
            texts = texts,
        )

        // `problem` is computed from the draft itself, while `error` comes from the caller, so
        // both labels can show at the same time.
        draft.problem?.let { problem ->
            OnePadelStatusLabel(
                text = texts.rule(problem),
                icon = Icons.Rounded.Warning,
                modifier = Modifier.testTag("dateEdit.problem"),
                kind = OnePadelStatusKind.Error,
            )
        }
        error?.let {
            OnePadelStatusLabel(
                text = texts.error(it),
                icon = Icons.Rounded.Warning,
                modifier = Modifier.testTag("dateEdit.error"),
                kind = OnePadelStatusKind.Error,
            )
        }
    }
}

/** Warns when the capacity falls below the manual entries or, when the
 *  preview matches the draft's capacity, names the players who would be
 *  demoted. */
@Composable
private fun DemotionNotice(
    draft: ConvocatoriaDateDraft,
    preview: ConvocatoriaDemotionPreview?,
    texts: ConvocatoriaTexts,
) {
    // A `when` stops at its first true branch, so the manual-entries warning hides any demotion
    // list even if a matching preview exists.
    when {
        draft.manualOverflow -> OnePadelStatusLabel(
            text = texts.userFacing(
                UserFacingMessage(
                    UserFacingError.CAPACITY_BELOW_MANUAL_ENTRIES,
                ),
            ),
            icon = Icons.Rounded.Warning,
            modifier = Modifier.testTag("dateEdit.manualOverflow"),
            kind = OnePadelStatusKind.Warning,
        )
        // The names are shown only if the draft demotes, a preview exists, its capacity equals the
        // draft's, and it has at least one name. A preview for an older capacity is therefore
        // ignored. The count chooses the plural form, and the joined list fills in the text. For
        // example, two names give the plural form with "A and B", in whatever joining style
        // `texts.list` uses.
        draft.demotes && preview != null &&
            preview.capacity == draft.capacity &&
            preview.names.isNotEmpty()
        -> OnePadelStatusLabel(
            text = texts.quantity(
                R.plurals.convocatoria_demote_preview,
                preview.names.size,
                texts.list(preview.names),
            ),
            icon = Icons.Rounded.HourglassTop,
            modifier = Modifier.testTag("dateEdit.demotions"),
            kind = OnePadelStatusKind.Warning,
        )
        else -> Unit
    }
}

/** Edits the series settings: name, repetition, weekday, time, places,
 *  registration opening, follow policy and site. Days changed by hand are
 *  listed as keeping their own changes. */
@Composable
fun ConvocatoriaEditSeriesSheet(
    initial: ConvocatoriaSeriesDraft,
    search: ConvocatoriaPlaceSearch,
    isSaving: Boolean,
    error: ConvocatoriaError?,
    texts: ConvocatoriaTexts,
    onSave: (ConvocatoriaSeriesDraft) -> Unit,
    onDismiss: () -> Unit,
) {
    // As in the date sheet, the draft is remembered once from `initial` and is not re-seeded when
    // `initial` changes.
    var draft by remember { mutableStateOf(initial) }
    val secondary = OnePadelTheme.colors.content.secondary

    // Save follows the same rule as the date sheet: it is blocked by `isSaving` or `!canSave`, and
    // it does not dismiss the sheet itself.
    ConvocatoriaSheetScaffold(
        title = texts.string(R.string.convocatoria_menu_edit_series),
        onDismiss = onDismiss,
        cancelTestTag = "seriesEdit.cancel",
        bottomBar = {
            OnePadelPrimaryButton(
                text = texts.string(if (isSaving) R.string.convocatoria_saving else R.string.convocatoria_save_changes),
                onClick = { onSave(draft) },
                modifier = Modifier.testTag("seriesEdit.save"),
                enabled = !isSaving && draft.canSave,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = texts.string(R.string.convocatoria_edit_series_explanation),
                color = secondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("seriesEdit.explanation"),
            )

            // Days changed by hand keep their own changes; list them.
            if (draft.keptOwn.isNotEmpty()) {
                // Each kept-own entry is turned into display text by `texts.ownChange`, then
                // joined into a single sentence argument with `texts.list`.
                val names = draft.keptOwn.map(texts::ownChange)
                Text(
                    text = texts.string(R.string.convocatoria_edit_series_kept_own, texts.list(names)),
                    color = secondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("seriesEdit.keptOwn"),
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OnePadelRetaNameLine(draft.name(texts.dialect), "seriesEdit.name")
            OnePadelAliasField(draft.alias, { draft = draft.copy(alias = it) }, "seriesEdit.alias")
        }

        ConvocatoriaField(texts.string(R.string.convocatoria_field_repeats)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // One radio row is drawn per entry in `RECURRENCES`, in that order. Selection is
                // decided by equality with `draft.recurrence`, and each test tag uses the
                // recurrence's `rawValue`.
                ConvocatoriaSeriesDraft.RECURRENCES.forEach { recurrence ->
                    ConvocatoriaRadioRow(
                        title = texts.recurrenceName(recurrence),
                        selected = recurrence == draft.recurrence,
                        testTag = "seriesEdit.recurrence.${recurrence.rawValue}",
                        onClick = { draft = draft.copy(recurrence = recurrence) },
                    )
                }
            }
        }

        // Whether the weekday picker shows depends on the draft. Hiding it does not change
        // `draft.weekday` in this code, so the last chosen weekday stays in the draft.
        if (draft.showsWeekday) {
            ConvocatoriaField(texts.string(R.string.convocatoria_field_weekday)) {
                ConvocatoriaWeekdayPicker(
                    weekday = draft.weekday,
                    onChange = { draft = draft.copy(weekday = it) },
                    texts = texts,
                    testTag = "seriesEdit.weekday",
                )
            }
        }

        ConvocatoriaField(texts.string(R.string.convocatoria_field_time)) {
            ConvocatoriaTimeField(
                time = draft.time,
                onChange = { draft = draft.copy(time = it) },
                texts = texts,
                testTag = "seriesEdit.time",
            )
        }

        ConvocatoriaField(texts.string(R.string.convocatoria_field_usual_places)) {
            // Series capacity has no demotion callback or notice here; only the single-date sheet
            // asks the caller for a demotion preview.
            ConvocatoriaCapacityStepper(
                capacity = draft.capacity,
                onChange = { draft = draft.copy(capacity = it) },
                testTagPrefix = "seriesEdit.capacity",
            )
        }

        // The opening picker is given `sampleStartsAt` and the current recurrence, so its choices
        // can be shown relative to an example game date.
        if (draft.showsOpening) {
            ConvocatoriaField(texts.string(R.string.convocatoria_opening_field)) {
                ConvocatoriaOpeningPicker(
                    opening = draft.opening,
                    onChange = { draft = draft.copy(opening = it) },
                    gameDate = draft.sampleStartsAt,
                    recurrence = draft.recurrence,
                    texts = texts,
                )
            }
        }

        if (draft.offersFollowPolicy) {
            ConvocatoriaField(texts.string(R.string.convocatoria_follow_policy_title)) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // All `SeriesFollowPolicy` entries are listed. The `when` has no `else`, so as
                    // an expression it must cover every constant, and adding a policy will not
                    // compile until it has a label here.
                    SeriesFollowPolicy.entries.forEach { policy ->
                        val title = texts.string(
                            when (policy) {
                                SeriesFollowPolicy.OPEN -> R.string.convocatoria_follow_policy_open
                                SeriesFollowPolicy.INVITED -> R.string.convocatoria_follow_policy_invited
                            },
                        )
                        ConvocatoriaRadioRow(
                            title = title,
                            selected = policy == draft.followPolicy,
                            testTag = "seriesEdit.followPolicy.${policy.rawValue}",
                            onClick = { draft = draft.copy(followPolicy = policy) },
                        )
                    }
                }
            }
        }

        ConvocatoriaSiteFields(
            draft = draft.site,
            onDraftChange = { draft = draft.copy(site = it) },
            search = search,
            texts = texts,
        )

        // Same split as the date sheet: a rule problem found in the draft, and a save error from
        // the caller, can appear together.
        draft.problem?.let { problem ->
            OnePadelStatusLabel(
                text = texts.rule(problem),
                icon = Icons.Rounded.Warning,
                modifier = Modifier.testTag("seriesEdit.problem"),
                kind = OnePadelStatusKind.Error,
            )
        }
        error?.let {
            OnePadelStatusLabel(
                text = texts.error(it),
                icon = Icons.Rounded.Warning,
                modifier = Modifier.testTag("seriesEdit.error"),
                kind = OnePadelStatusKind.Error,
            )
        }
    }
}

/** Adds one date to the series with its own start time and places; saving
 *  also dismisses the sheet. */
@Composable
fun ConvocatoriaAddDateSheet(
    seriesTitle: String,
    initial: ConvocatoriaNewDateDraft,
    texts: ConvocatoriaTexts,
    onSave: (startsAt: Instant, places: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft here carries only a start time and a capacity, and it too is remembered once from
    // `initial`.
    var draft by remember { mutableStateOf(initial) }

    // No cancel test tag is passed, so the scaffold's own default applies. The add button has no
    // enabled condition. It calls `onSave` with the start and places before `onDismiss`, so the
    // caller receives the values before being asked to close the sheet.
    ConvocatoriaSheetScaffold(
        title = texts.string(R.string.convocatoria_new_title),
        onDismiss = onDismiss,
        bottomBar = {
            OnePadelPrimaryButton(
                text = texts.string(R.string.convocatoria_add_date),
                onClick = {
                    onSave(draft.startsAt, draft.capacity)
                    onDismiss()
                },
                modifier = Modifier.testTag("occurrence.add"),
            )
        },
    ) {
        // The intro text is formatted with the series title, so the user can see which series the
        // new date joins.
        Text(
            text = texts.string(R.string.convocatoria_add_date_intro, seriesTitle),
            color = OnePadelTheme.colors.content.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )

        ConvocatoriaField(texts.string(R.string.convocatoria_field_date_time)) {
            // Same lower bound as the date sheet: the new date cannot be picked before today in
            // `texts.zone`.
            ConvocatoriaDateTimeField(
                value = draft.startsAt,
                onChange = { draft = draft.copy(startsAt = it) },
                texts = texts,
                testTag = "occurrence.startsAt",
                notBefore = LocalDate.now(texts.zone),
            )
        }

        ConvocatoriaField(texts.string(R.string.convocatoria_field_places)) {
            // Places are copied into `draft.capacity`, which goes to `onSave` as the `places`
            // argument.
            ConvocatoriaCapacityStepper(
                capacity = draft.capacity,
                onChange = { draft = draft.copy(capacity = it) },
                testTagPrefix = "occurrence.capacity",
            )
        }
    }
}
