/*
 * Builds a bottom-sheet form for creating a one-off or repeating event from a
 * ConvocatoriaCreateDraft. The draft lives in local Compose state: each field reads from it and
 * writes back an updated copy, which recomposes dependent parts such as the derived name and the
 * recurrence summary. The caller supplies the loading and error state and gets the finished draft
 * through onCreate. Site validation problems come from the draft itself.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaCapacityStepper
import com.tellarex.app.feature.convocatoria.ConvocatoriaDateTimeField
import com.tellarex.app.feature.convocatoria.ConvocatoriaField
import com.tellarex.app.feature.convocatoria.ConvocatoriaOpeningPicker
import com.tellarex.app.feature.convocatoria.ConvocatoriaSheetScaffold
import com.tellarex.app.feature.convocatoria.ConvocatoriaSiteFields
import com.tellarex.app.feature.convocatoria.ConvocatoriaTexts
import com.tellarex.app.platform.round.OnePadelAlertsPrompt
import com.tellarex.app.platform.round.OnePadelAlertsPromptContext
import com.tellarex.app.ui.components.OnePadelAliasField
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelRetaNameLine
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.series.ConvocatoriaCreateDraft
import com.tellarex.core.series.ConvocatoriaError
import com.tellarex.core.series.ConvocatoriaPlaceSearch
import com.tellarex.core.series.OnePadelRecurrence
import java.time.LocalDate

@Composable
internal fun CreateConvocatoriaSheet(
    initial: ConvocatoriaCreateDraft,
    search: ConvocatoriaPlaceSearch,
    isLoading: Boolean,
    error: ConvocatoriaError?,
    texts: ConvocatoriaTexts,
    onCreate: (ConvocatoriaCreateDraft) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so the draft is seeded from initial only on first composition. A
    // different initial passed later does not reset fields the user has edited.
    val draft = remember { mutableStateOf(initial) }
    // This is recomputed on each recomposition. The button is disabled while a request is in
    // flight or when the draft fails canCreate; for example, isLoading=false with canCreate=false
    // still gives false.
    val canSubmit = !isLoading && draft.value.canCreate

    ConvocatoriaSheetScaffold(
        title = texts.string(R.string.convocatoria_new_title),
        onDismiss = onDismiss,
        bottomBar = {
            OnePadelPrimaryButton(
                text = texts.string(if (isLoading) R.string.play_creating else R.string.play_create_event),
                onClick = { onCreate(draft.value) },
                enabled = canSubmit,
                modifier = Modifier.testTag("series.create"),
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Solo lectura: el nombre se deriva del borrador en vivo.
            OnePadelRetaNameLine(
                draft.value.name(texts.dialect, texts.zone),
                "series.name",
            )
            OnePadelAliasField(
                alias = draft.value.alias,
                onAliasChange = { draft.value = draft.value.copy(alias = it) },
                "series.alias",
            )
        }
        ConvocatoriaField(label = texts.string(R.string.play_when_it_starts)) {
            // The lower bound is today's date in texts.zone, evaluated again on each
            // recomposition.
            ConvocatoriaDateTimeField(
                value = draft.value.startsAt,
                onChange = { draft.value = draft.value.copy(startsAt = it) },
                texts = texts,
                testTag = "series.startsAt",
                notBefore = LocalDate.now(texts.zone),
            )
        }
        ConvocatoriaField(label = texts.string(R.string.convocatoria_field_repeats)) {
            // Offers every OnePadelRecurrence entry in declaration order. A pick replaces only the
            // recurrence and keeps the other fields.
            OnePadelSegmentedRow(
                options = OnePadelRecurrence.entries,
                selection = draft.value.recurrence,
                onSelect = { draft.value = draft.value.copy(recurrence = it) },
                testTag = "series.recurrence",
                label = { texts.recurrenceShortName(it) },
            )
            // The summary depends on both recurrence and startsAt, so it refreshes when either
            // changes.
            Text(
                text = texts.recurrenceSummary(draft.value.recurrence, draft.value.startsAt),
                style = MaterialTheme.typography.bodySmall,
                color = OnePadelTheme.colors.content.secondary,
                modifier = Modifier.testTag("series.recurrence.summary"),
            )
        }
        // The opening picker appears only for repeating events. Switching back to ONCE hides it,
        // but the draft keeps its last opening value because nothing here resets it.
        if (draft.value.recurrence != OnePadelRecurrence.ONCE) {
            ConvocatoriaOpeningPicker(
                opening = draft.value.opening,
                onChange = { draft.value = draft.value.copy(opening = it) },
                gameDate = draft.value.startsAt,
                recurrence = draft.value.recurrence,
                texts = texts,
                compact = true,
            )
        }
        ConvocatoriaField(label = texts.string(R.string.convocatoria_field_places)) {
            ConvocatoriaCapacityStepper(
                capacity = draft.value.capacity,
                onChange = { draft.value = draft.value.copy(capacity = it) },
                testTagPrefix = "series.capacity",
            )
        }
        // An edit replaces the whole site sub-draft, and its problem value drives the warning
        // below.
        ConvocatoriaSiteFields(
            draft = draft.value.site,
            onDraftChange = { draft.value = draft.value.copy(site = it) },
            search = search,
            texts = texts,
        )

        // The prompt takes no draft data and is shown with the Event context whatever the form
        // state.
        OnePadelAlertsPrompt(context = OnePadelAlertsPromptContext.Event)

        // The site problem shows whenever present, independent of the request error, so both
        // labels can appear together with the site one first.
        draft.value.site.problem?.let { rule ->
            OnePadelStatusLabel(
                text = texts.rule(rule),
                icon = Icons.Rounded.Warning,
                kind = OnePadelStatusKind.Error,
            )
        }
        // error comes only from the caller and is not cleared here, so it stays visible after the
        // user edits the draft until the caller passes null.
        error?.let {
            OnePadelStatusLabel(
                text = texts.error(it),
                icon = Icons.Rounded.Warning,
                kind = OnePadelStatusKind.Error,
            )
        }
    }
}
