/*
 * Shows a Compose card of occurrences a person can be added to or invited to, each with a button
 * or a status label. PersonInviteCard gets a view model for this person, draws its rows, and shows
 * its error in a dialog. It also listens to the view model's share requests and opens the share
 * sheet with a built invite message. InviteRow lays out one candidate, picking a button or label
 * from the row's action. displayName builds the shown title from the candidate's title, start,
 * schedule rule and time zone.
 */
package com.tellarex.app.feature.person

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaTexts
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelNoticeDialog
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.shareText
import com.tellarex.app.ui.text
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.InviteCandidate
import com.tellarex.core.series.ConvocatoriaNames
import com.tellarex.core.series.ConvocatoriaZones
import com.tellarex.core.series.OnePadelRecurrence

@Composable
fun PersonInviteCard(personId: String, name: String) {
    val container = rememberAppContainer()
    // The key includes personId, so each person gets a separate view model and one person's rows
    // or busy flags never show for another.
    val model: PersonInviteViewModel = viewModel(
        key = "invite-$personId",
        factory = PersonInviteViewModel.Factory(personId, container),
    )
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val texts = remember(context) { ConvocatoriaTexts(context) }
    // Keyed on the model, so collection starts once per view model instead of on every
    // recomposition. Each emitted result opens one share sheet, with the candidate's display name
    // as both the message title and the share title.
    LaunchedEffect(model) {
        model.shareRequests.collect { created ->
            val title = created.candidate.displayName(texts)
            context.shareText(texts.inviteMessage(title, created.candidate.startsAtInstant, created.invite.linkText), title)
        }
    }
    // With no rows, no header or card is drawn, but the error dialog below can still appear
    // because it sits outside this check.
    if (state.rows.isNotEmpty()) {
        Column(modifier = Modifier.fillMaxWidth().testTag("person.invite"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OnePadelSectionHeader(stringResource(R.string.person_invite_title, stringResource(R.string.common_term_one)))
            OnePadelCard(padding = 14.dp) {
                // Dividers go only between rows: index 0 gets none, so three rows get two
                // dividers.
                state.rows.forEachIndexed { index, row ->
                    if (index > 0) {
                        OnePadelDivider()
                    }
                    // Adding passes the person's name along with the row; inviting needs only the
                    // row.
                    InviteRow(row = row, texts = texts, onAdd = { model.add(row, name) }, onInvite = { model.invite(row) })
                }
            }
        }
    }
    state.error?.let { error -> OnePadelNoticeDialog(message = error.text(), onDismiss = model::dismissError, title = stringResource(R.string.person_invite_failed)) }
}

@Composable
private fun InviteRow(row: PersonInviteRow, texts: ConvocatoriaTexts, onAdd: () -> Unit, onInvite: () -> Unit) {
    val palette = OnePadelTheme.colors
    val candidate = row.candidate
    val startsAt = candidate.startsAtInstant
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("person.invite.${candidate.occurrenceId}"), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = candidate.displayName(texts), style = MaterialTheme.typography.titleSmall, color = palette.headers.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no start instant the time line is left out, leaving just the name in the text
            // column.
            if (startsAt != null) {
                Text(text = "${texts.dayLine(startsAt)}, ${texts.time(startsAt)}", style = MaterialTheme.typography.bodySmall, color = palette.details.metadata, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // ADD and INVITE get a button; IN_LIST and SENT are final states and show a plain label
        // with no action.
        when (row.action) {
            PersonInviteAction.ADD -> InviteButton(R.string.person_invite_add, row.isBusy, onAdd)
            PersonInviteAction.INVITE -> InviteButton(R.string.person_invite_invite, row.isBusy, onInvite)
            PersonInviteAction.IN_LIST -> Text(text = stringResource(R.string.person_invite_in_list), style = MaterialTheme.typography.labelLarge, color = palette.content.secondary)
            PersonInviteAction.SENT -> Text(text = stringResource(R.string.person_invite_sent), style = MaterialTheme.typography.labelLarge, color = palette.content.secondary)
        }
    }
}

private fun InviteCandidate.displayName(texts: ConvocatoriaTexts): String {
    val zone = ConvocatoriaZones.naming(timeZone, null, texts.zone)
    return ConvocatoriaNames.display(title, startsAtInstant, OnePadelRecurrence.parse(scheduleRule), texts.dialect, zone).name
}

@Composable
private fun InviteButton(label: Int, busy: Boolean, onClick: () -> Unit) {
    // While the row is busy the button is disabled and shows a loading state, so repeated taps
    // cannot fire a second add or invite for the same row.
    OnePadelSecondaryButton(text = stringResource(label), onClick = onClick, modifier = Modifier.testTag("person.invite.action"), enabled = !busy, loading = busy)
}
