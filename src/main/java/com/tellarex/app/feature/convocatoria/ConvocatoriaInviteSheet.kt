/*
 * Shows the invite sheet for one convocatoria occurrence, backed by a ConvocatoriaInviteViewModel
 * scoped to that occurrence. The composable passes the caller's exclusions and series flag into
 * the model, collects the model's single state and renders five sections from it: send outcome,
 * series toggle, friend list, name search and link sharing. Taps on rows, the switch, the search
 * field and the send button all call back into the model, and its next state drives recomposition.
 * Because friends and search results read the same selection set, a person listed in both shows
 * the same checkbox in both places. Link sharing does not go through the model: it uses the
 * platform share sheet and the clipboard.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.HighlightOff
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.components.rememberOnePadelFace
import com.tellarex.app.ui.shareText
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.engine.PersonID
import kotlinx.coroutines.launch

/**
 * Hoja para invitar gente a una convocatoria: el resultado del último envío, la opción de la
 * serie, los amigos aún no invitados con casilla, una búsqueda por nombre y, si hay mensaje y
 * link, la invitación por link. **Enviar** invita a todos los seleccionados.
 */
@Composable
fun ConvocatoriaInviteSheet(
    occurrenceId: String,
    shareMessage: String?,
    shareLink: String?,
    subject: String,
    texts: ConvocatoriaTexts,
    onDismiss: () -> Unit,
    alreadyIn: Set<PersonID> = emptySet(),
    offersSeriesInvite: Boolean = false,
) {
    val c = rememberAppContainer()
    // The key includes occurrenceId, so each occurrence gets its own model in the current store,
    // and reopening the sheet for the same occurrence reuses that model with its selection and
    // marks. The initializer runs only when no model exists for the key, so the container and id
    // are captured at creation.
    val model: ConvocatoriaInviteViewModel = viewModel(
        key = "convocatoria.invite.${occurrenceId}",
        initializer = { ConvocatoriaInviteViewModel(c, occurrenceId) },
    )
    // Ambas, claves, para que un cambio se aplique al modelo.
    LaunchedEffect(model, alreadyIn) { model.excluding(alreadyIn) }
    // As with the exclusions, this effect reruns whenever the flag changes. The section's
    // visibility is then read from state.offersSeriesOption, not from this parameter, so the model
    // has the final say.
    LaunchedEffect(model, offersSeriesInvite) { model.offeringSeries(offersSeriesInvite) }
    // Collection pauses while the lifecycle is below STARTED, so updates that arrive while the
    // screen is stopped appear when it resumes.
    val state by model.state.collectAsStateWithLifecycle()
    // The count drives both the label and the enabled state of the button. With 3 selected the
    // plural send label gets 3 for its quantity and its argument. With 0 the generic invite label
    // shows and the button is disabled. It is also disabled while state.dateNotOpen is set.
    val count = state.selected.size

    ConvocatoriaSheetScaffold(
        title = texts.string(R.string.convocatoria_invite_sheet_title),
        onDismiss = onDismiss,
        cancelTestTag = "invite.cancel",
        bottomBar = {
            OnePadelPrimaryButton(
                text = if (count == 0) texts.string(R.string.convocatoria_invite)
                    else texts.quantity(R.plurals.convocatoria_invite_send, count, count),
                onClick = model::send,
                modifier = Modifier.testTag("invite.send"),
                enabled = count > 0 && !state.dateNotOpen,
                loading = state.isSending,
            )
        },
    ) {
        // El resultado del envío va primero.
        InviteOutcome(state, texts)

        // The switch reports the negated current value to setIncludeSeries, and the model owns
        // includeSeries.
        if (state.offersSeriesOption) SeriesOption(state.includeSeries, texts, model::setIncludeSeries)

        // Los amigos aún no invitados, con casilla.
        ConvocatoriaField(label = texts.string(R.string.convocatoria_invite_friends)) {
            // An empty friend list shows a placeholder instead of an empty column, so the field
            // never renders blank.
            if (state.friends.isEmpty()) {
                Text(
                    texts.string(R.string.convocatoria_invite_no_friends),
                    modifier = Modifier.testTag("invite.noFriends"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = OnePadelTheme.colors.content.secondary,
                )
            } else {
                Column {
                    // Friends and search results pass the same model::toggle. Selection is keyed
                    // by personId, so toggling someone in one list updates that person's row in
                    // the other.
                    state.friends.forEach { invitee -> InviteeRow(invitee, state, texts, model::toggle) }
                }
            }
        }

        // Búsqueda por nombre, con sus resultados debajo.
        ConvocatoriaField(label = texts.string(R.string.convocatoria_invite_search_label)) {
            FieldBox {
                Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = OnePadelTheme.colors.details.icon)
                // Each keystroke goes to setQuery. Matches come back through state.results, not
                // from this field.
                PlainField(
                    value = state.query,
                    onValueChange = model::setQuery,
                    placeholder = texts.string(R.string.convocatoria_invite_search_hint),
                    label = texts.string(R.string.convocatoria_invite_search_label),
                    testTag = "invite.search",
                    modifier = Modifier.weight(1f),
                    capitalization = KeyboardCapitalization.Words,
                )
                // Limpiar la búsqueda.
                if (state.query.isNotEmpty()) {
                    // Clearing goes through setQuery("") like any edit, so the model resets its
                    // results the same way.
                    IconButton(onClick = { model.setQuery("") }, modifier = Modifier.testTag("invite.search.clear")) {
                        Icon(
                            Icons.Rounded.Cancel,
                            contentDescription = texts.string(R.string.convocatoria_invite_search_clear),
                            tint = OnePadelTheme.colors.details.icon,
                        )
                    }
                }
            }

            // Results take priority. The "no results" text appears only when the model reports an
            // active search that found nothing. With no query and no results, nothing is shown
            // here.
            if (state.results.isNotEmpty()) {
                Column { state.results.forEach { invitee -> InviteeRow(invitee, state, texts, model::toggle) } }
            } else if (state.isSearching) {
                // Búsqueda sin resultados.
                Text(
                    texts.string(R.string.convocatoria_invite_search_empty),
                    modifier = Modifier.testTag("invite.search.empty"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = OnePadelTheme.colors.content.secondary,
                )
            }
        }

        // La invitación por link queda al fondo.
        if (shareMessage != null && shareLink != null)
            // The link section needs both the message and the link. If either is null, the whole
            // section is left out.
            InviteByLink(shareMessage, shareLink, subject, texts)
    }
}

/**
 * Una fila de invitado: rostro procedural + nombre. Un toque la selecciona o deselecciona; una
 * persona ya tratada muestra el sello de su resultado en lugar de la casilla y queda
 * deshabilitada, igual que todas mientras se envía.
 */
@Composable
private fun InviteeRow(
    invitee: ConvocatoriaInvitee,
    state: ConvocatoriaInviteUiState,
    texts: ConvocatoriaTexts,
    onToggle: (ConvocatoriaInvitee) -> Unit,
) {
    val colors = OnePadelTheme.colors
    // A settled person with a null mark counts as sent by this send (markLabel maps null to the
    // "invited" stamp). Non-null marks are the other outcomes.
    val mark = state.marks[invitee.personId]           // resultado de ESTA persona, si ya se envió
    val settled = state.isSettled(invitee.personId)    // ya tratada
    val selected = invitee.personId in state.selected  // por enviar
    // The label is computed for every row but used only for settled ones, in the semantics and in
    // the stamp.
    val (label, icon) = markLabel(mark, texts)
    // The whole row is the touch target with a Checkbox role. It is disabled for settled people
    // and for everyone while a send is in flight, which stops the selection changing mid-request.
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .clickable(enabled = !settled && !state.isSending, role = Role.Checkbox) { onToggle(invitee) }
            .semantics(mergeDescendants = true) {
                // Para una persona ya tratada, los lectores leen su sello.
                if (settled) stateDescription = label
            }
            .testTag("invite.person.${invitee.personId.rawValue}")
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar is built from the name and the id together, so two people with the same name
        // can still get different faces.
        OnePadelAvatar(rememberOnePadelFace(invitee.name, invitee.personId), size = 36.dp)
        Text(
            invitee.name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.content.primary,
            maxLines = 2,
        )
        // Only the plain "invited" stamp (null mark) uses the favor tint. Pending, declined and
        // already-in stamps share the metadata tint.
        if (settled) {
            // Sello del resultado: glifo + texto.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp),
                tint = if (mark == null) colors.results.favor else colors.details.metadata)
            Text(label, style = MaterialTheme.typography.labelMedium, color = colors.content.secondary)
        } else {
            // onCheckedChange is null, so the checkbox only displays state and does not take taps.
            // Taps go to the row's clickable, which keeps a single toggle path and one merged
            // semantics node.
            Checkbox(
                checked = selected,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = colors.actions.selection,
                    uncheckedColor = colors.details.icon,
                    checkmarkColor = colors.actions.label,
                ),
            )
        }
    }
}

/** Sello de resultado: «Invitada» con un check; «Pendiente» con un reloj; «Rechazada» con una
 *  cruz; «Ya está dentro» con una personita. */
@Composable
private fun markLabel(mark: ConvocatoriaInviteeMark?, texts: ConvocatoriaTexts): Pair<String, ImageVector> = when (mark) {
    // A null mark here means the invite was sent in this session. The when covers null and all
    // three enum values, so any mark gets a stamp.
    null -> texts.string(R.string.convocatoria_invite_row_sent) to Icons.Rounded.CheckCircle
    ConvocatoriaInviteeMark.PENDING -> texts.string(R.string.convocatoria_invitation_pending) to Icons.Rounded.HourglassEmpty
    ConvocatoriaInviteeMark.DECLINED -> texts.string(R.string.convocatoria_invitation_declined) to Icons.Rounded.HighlightOff
    ConvocatoriaInviteeMark.ALREADY_IN ->
        texts.string(R.string.convocatoria_invite_row_already_in) to Icons.Rounded.HowToReg
}

/** El toggle de la SERIE. Fila entera clicable; el estado lo lee el lector por el semantics
 * (toggleableState). */
@Composable
private fun SeriesOption(include: Boolean, texts: ConvocatoriaTexts, onChange: (Boolean) -> Unit) {
    val colors = OnePadelTheme.colors
    OnePadelCard {
        // toggleableState is set from the current include value, so screen readers announce on or
        // off for the merged row. The Role.Switch click flips it by passing !include.
        Row(
            Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) { toggleableState = ToggleableState(include) }
                .clickable(role = Role.Switch) { onChange(!include) }
                .testTag("invite.includeSeries"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                texts.string(R.string.convocatoria_invite_also_series),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = colors.content.primary,
            )
            // A null onCheckedChange makes the switch display-only, so the row's click is the only
            // way to change it.
            Switch(checked = include, onCheckedChange = null, colors = onePadelSwitchColors())
        }
    }
}

/** Resultado del envío: un mensaje de estado por cada parte, con su glifo + tinta (y su tag de test). */
@Composable
private fun InviteOutcome(state: ConvocatoriaInviteUiState, texts: ConvocatoriaTexts) {
    // Without a tally nothing is drawn at all. Because of this, state.error is shown only after a
    // send has produced a tally.
    val tally = state.tally ?: return
    Column(Modifier.testTag("invite.outcome"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (tally.sent > 0)
            OnePadelStatusLabel(texts.quantity(R.plurals.convocatoria_invite_result_sent, tally.sent, tally.sent),
                Icons.Rounded.CheckCircle, kind = OnePadelStatusKind.Confirmed)
        if (tally.alreadySent > 0)
            OnePadelStatusLabel(texts.quantity(R.plurals.convocatoria_invite_result_already, tally.alreadySent, tally.alreadySent), Icons.Rounded.CheckCircle)
        // notAllowed is taken out of notInvited so organizer-only refusals are not also counted as
        // failures. For example, notInvited 5 and notAllowed 2 show "3 failed" plus the
        // organizer-only warning. If the two are equal, no failure line appears.
        val failed = tally.notInvited - tally.notAllowed
        if (failed > 0)
            OnePadelStatusLabel(texts.quantity(R.plurals.convocatoria_invite_result_failed, failed, failed),
                Icons.Rounded.Warning, kind = OnePadelStatusKind.Warning)
        if (tally.notAllowed > 0)
            OnePadelStatusLabel(texts.userFacing(UserFacingMessage(UserFacingError.INVITES_ORGANIZER_ONLY)),
                Icons.Rounded.Warning, Modifier.testTag("invite.organizerOnly"), OnePadelStatusKind.Warning)
        // The limit and date flags are independent booleans, so several warnings can be stacked in
        // this column at once.
        if (tally.limitReached)
            OnePadelStatusLabel(texts.userFacing(UserFacingMessage(UserFacingError.INVITE_LIMIT_REACHED)),
                Icons.Rounded.Warning, Modifier.testTag("invite.limit"), OnePadelStatusKind.Warning)
        if (tally.dateNotOpen)
            OnePadelStatusLabel(texts.userFacing(UserFacingMessage(UserFacingError.INVITE_DATE_NOT_OPEN)),
                Icons.Rounded.EventBusy, Modifier.testTag("invite.dateNotOpen"), OnePadelStatusKind.Warning)
        // The model's error message is shown last, with the Error kind, under the per-part counts.
        state.error?.let {
            OnePadelStatusLabel(texts.userFacing(it), Icons.Rounded.Warning, Modifier.testTag("invite.error"), OnePadelStatusKind.Error)
        }
    }
}

/**
 * La invitación por link: compartir el mensaje por la hoja nativa, o copiar el link.
 */
@Composable
private fun InviteByLink(message: String, link: String, subject: String, texts: ConvocatoriaTexts) {
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    // The scope is tied to this composable's place in the composition, so a copy still running is
    // cancelled if the section leaves the composition.
    val scope = rememberCoroutineScope()

    ConvocatoriaField(label = texts.string(R.string.convocatoria_invite_link_title)) {
        // Sharing sends the full message text with the subject through the native share sheet. The
        // link is expected to be inside that message.
        OnePadelSecondaryButton(
            text = texts.string(R.string.convocatoria_send_invitation),
            onClick = {
                context.shareText(message, subject)
            },
            leadingIcon = Icons.Rounded.Share,
            modifier = Modifier.testTag("invite.link.send"),
        )
        // Copying puts only the link on the clipboard, inside a coroutine launched from this
        // scope, because the Compose clipboard is used from coroutines.
        OnePadelSecondaryButton(
            text = texts.string(R.string.convocatoria_copy_link),
            onClick = { scope.launch { copyInviteLink(clipboard, subject = subject, link = link) } },
            leadingIcon = Icons.Rounded.Link,
            modifier = Modifier.testTag("invite.link.copy"),
        )
    }
}
