package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.tellarex.app.R
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.engine.PersonID
import java.time.Instant

// Picks and shows the sheet for the current DetailSheet; sheets that cannot be
// shown (no draft, no series) close themselves right away.
@Composable
private fun DetailSheets(
    sheet: DetailSheet,
    model: ConvocatoriaDetailViewModel,
    state: ConvocatoriaDetailStore.State,
    facts: ConvocatoriaDetailFacts,
    texts: ConvocatoriaTexts,
    onDeleted: () -> Unit,
    onStarted: () -> Unit,
    onClose: () -> Unit,
) {
    when (sheet) {
        DetailSheet.None -> Unit
        // Instant.now() is read on each recomposition, so the message follows the current time
        // relative to startsAt.
        DetailSheet.ConfirmPlayNow -> ConvocatoriaActionSheet(
            title = texts.string(R.string.convocatoria_play_now_title, texts.string(R.string.common_term_one)),
            message = playNowMessage(texts, facts.startsAt, Instant.now()),
            actions = listOf(
                ConvocatoriaSheetAction(
                    title = texts.string(R.string.convocatoria_play_now_confirm),
                    onClick = onStarted,
                ),
            ),
            onDismiss = onClose,
            testTag = "convocatoria.playNow",
        )
        DetailSheet.ConfirmDecline -> ConvocatoriaDeclineConfirmation(
            pendingInviters = facts.pendingInviters,
            ownerName = state.occurrenceOrganizer?.firstName,
            texts = texts,
            onConfirm = model::declineInvite,
            onClose = onClose,
        )
        DetailSheet.ConfirmLeave -> ConvocatoriaActionSheet(
            title = texts.string(R.string.convocatoria_leave_question),
            message = texts.string(R.string.convocatoria_leave_message),
            actions = listOf(
                ConvocatoriaSheetAction(
                    title = texts.string(R.string.convocatoria_leave),
                    destructive = true,
                    onClick = model::leave,
                ),
            ),
            onDismiss = onClose,
        )
        DetailSheet.EditDate -> {
            // The draft is read once when this sheet enters composition, so later state updates do
            // not reset what the user is editing. It is read again only after the sheet leaves and
            // comes back.
            val draft = remember { model.dateDraft() }
            val placeSearch = remember { model.placeSearch() }
            if (draft == null) {
                // Closing runs in an effect, once, after composition rather than during it. The
                // sheet simply never appears when there is no date draft.
                LaunchedEffect(Unit) { onClose() }
            } else {
                // Dismissing clears the demotion preview before closing, so a reopened sheet does
                // not show a preview left over from an earlier draft.
                ConvocatoriaEditDateSheet(
                    titleText = texts.string(
                        when {
                            // One-off dates get the plain edit title. Recurring dates choose
                            // between the next-date and this-date wording.
                            !facts.isRecurring -> R.string.convocatoria_menu_edit
                            facts.isNextDate -> R.string.convocatoria_menu_edit_next_date
                            else -> R.string.convocatoria_menu_edit_this_date
                        },
                    ),
                    initialDraft = draft,
                    demotionPreview = state.demotionPreview,
                    placeSearch = placeSearch,
                    isPending = state.isLoading,
                    error = state.error,
                    texts = texts,
                    onPreviewDemotions = model::previewDemotions,
                    onSave = { date ->
                        model.saveDate(date, onDismiss = onClose)
                    },
                    onDismiss = {
                        model.clearDemotionPreview()
                        onClose()
                    },
                )
            }
        }
        DetailSheet.EditSeries -> {
            val draft = remember { model.seriesDraft() }
            val placeSearch = remember { model.placeSearch() }
            if (draft == null) {
                LaunchedEffect(Unit) { onClose() }
            } else {
                ConvocatoriaEditSeriesSheet(
                    initialDraft = draft,
                    placeSearch = placeSearch,
                    isPending = state.isLoading,
                    error = state.error,
                    texts = texts,
                    onSave = { series ->
                        model.saveSeries(series, onDismiss = onClose)
                    },
                    onDismiss = onClose,
                )
            }
        }
        // The new-date draft is remembered so recompositions keep the same initial values.
        DetailSheet.AddDate -> ConvocatoriaAddDateSheet(
            name = facts.name.name,
            initial = remember { model.newDateDraft() },
            texts = texts,
            onAdd = model::addDate,
            onClose = onClose,
        )
        DetailSheet.ConfirmCancelDate -> ConvocatoriaCancelDateConfirmation(
            facts = facts,
            texts = texts,
            onConfirm = { model.cancelDate(onDeleted) },
            onClose = onClose,
        )
        // The summary comes from state, and the sheet requests it through loadDeletionSummary.
        DetailSheet.ConfirmDeleteSeries -> ConvocatoriaDeleteSeriesConfirmation(
            facts = facts,
            summary = state.deletionSummary,
            texts = texts,
            onLoadSummary = model::loadDeletionSummary,
            onConfirm = { model.deleteSeries(onDeleted) },
            onClose = onClose,
        )
        // A one-off delete uses the same deleteSeries call as the series delete. Only the
        // confirmation sheet differs.
        DetailSheet.ConfirmDeleteOnce -> ConvocatoriaDeleteOnceConfirmation(
            facts = facts,
            texts = texts,
            onConfirm = { model.deleteSeries(onDeleted) },
            onClose = onClose,
        )
        DetailSheet.Invite -> {
            val seriesId = facts.seriesId
            if (seriesId == null) {
                LaunchedEffect(Unit) { onClose() }
            } else {
                val invite = facts.invite
                // Without an invite, both message and shareText are null. The sheet is still shown
                // as long as a series exists.
                val message = invite?.let {
                    texts.inviteMessage(facts.name.name, facts.startsAt, it.linkText)
                }
                val shareText = invite?.linkText
                val rosterName = facts.name.name
                val occurrenceFaces = state.occurrenceFaces
                // Face ids that canonicalUuid cannot read are dropped. Since the result is a set,
                // a person found in both faces and roster is counted once, and it is recomputed
                // only when either list changes.
                val occurrenceRoster = state.occurrenceRoster
                // People already on this date, from faces and roster, are left out of the invite list.
                val manualPersonIds = remember(occurrenceFaces, occurrenceRoster) {
                    (occurrenceFaces.orEmpty()
                        .mapNotNull { canonicalUuid(it.personId)?.let(::PersonID) } +
                        occurrenceRoster.mapNotNull(RemoteOccurrenceRosterEntry::person))
                        .toSet()
                }
                ConvocatoriaInviteSheet(
                    occurrenceId = model.occurrenceId,
                    message = message,
                    shareText = shareText,
                    previewName = rosterName,
                    texts = texts,
                    onClose = onClose,
                    excludedPersonIds = manualPersonIds,
                    allowsRecurringPlayerInvites = facts.offersSeriesInvite,
                )
            }
        }
    }
}
