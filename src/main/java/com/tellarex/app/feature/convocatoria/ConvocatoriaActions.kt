/*
 * Composable controls for the convocatoria detail screen: the place control, the invite button,
 * the follow bell and its note, the start button and the live-follow button. Which variant appears
 * comes from the ConvocatoriaDetailFacts.PlaceControl or ConvocatoriaStartAvailability value
 * passed in, and every tap goes back to the caller through a callback. All copy is resolved
 * through ConvocatoriaTexts. The only state held here is local and remembered: the invite menu's
 * open flag and the temporary "copied" flag. Where a control takes isBusy, its actions are
 * disabled while it is true.
 */
package com.tellarex.app.feature.convocatoria

import android.content.ClipData
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Sensors
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelNameConflictMark
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.shareText
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaStartAvailability
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Writes [link] to [clipboard] under the label [subject] and arms the "Copied" confirmation. */
private suspend fun copyInviteLink(
    clipboard: Clipboard,
    subject: String,
    link: String,
    copied: MutableState<Boolean>,
) {
    // The clip is labelled with the subject and carries only the link. The function suspends
    // because Compose's Clipboard.setClipEntry is a suspend call.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(subject, link)))
    // The flag is set only after the write returns, so a write that throws never shows the
    // confirmation.
    copied.value = true
}

/**
 * Bloque "mi plaza": el Join es la acción principal; cuando ya estás dentro, en espera o has
 * pedido plaza, lo sustituye una insignia con "salir o cancelar". Antes de la apertura muestra
 * cuándo se abre. Las reglas viven en ConvocatoriaDetailFacts.
 */
@Composable
fun ConvocatoriaPlaceControl(
    control: ConvocatoriaDetailFacts.PlaceControl,
    now: Instant,
    isBusy: Boolean,
    texts: ConvocatoriaTexts,
    onLeave: () -> Unit,
    onJoin: () -> Unit,
    modifier: Modifier = Modifier,
    onDecline: () -> Unit = {},
) {
    // This when is exhaustive over four cases. Holding goes straight to the badge without the
    // decline wrapper. None renders nothing, so the slot collapses with no placeholder.
    when (control) {
        // Pre-apertura: aún no puedes apuntarte; se indica cuándo se abre.
        is ConvocatoriaDetailFacts.PlaceControl.OpensLater ->
            // La apertura puede acompañarse de "No puedo ir" si showsDecline.
            WithDecline(control.showsDecline, isBusy, texts, onDecline, modifier) { containerModifier ->
                OpensLaterBadge(control.opensAt, now, texts, containerModifier)
            }
        is ConvocatoriaDetailFacts.PlaceControl.Holding ->
            MyPlaceBadge(control.place, isBusy, texts, onLeave, modifier)
        is ConvocatoriaDetailFacts.PlaceControl.Join -> WithDecline(
            control.showsDecline,
            isBusy,
            texts,
            onDecline,
            modifier,
        ) { containerModifier ->
            val label =
                texts.string(
                    when {
                        // Con las plazas abiertas el mismo sitio PIDE plaza: no promete una que
                        // aún no tienes.
                        control.asksForPlace -> R.string.convocatoria_request_place
                        // En lista de espera el botón lo anuncia, pero la acción es la misma.
                        control.isWaitlist -> R.string.convocatoria_join_waitlist
                        else -> R.string.convocatoria_join
                    },
                )
            // pending is non-null only when asking for a place. It feeds the stateDescription
            // below and leaves the plain join and waitlist buttons without one.
            val pending =
                if (control.asksForPlace) {
                    texts.string(R.string.convocatoria_request_place_hint)
                } else {
                    null
                }
            // Que la plaza aún no está concedida se anuncia por stateDescription, sin cambiar el
            // rol: el botón sigue siendo un botón.
            val joinModifier =
                containerModifier
                    .testTag("convocatoria.register")
                    .let { if (pending != null) it.semantics { stateDescription = pending } else it }
            // isSecondary changes only the visual weight. Both buttons get the same label, test
            // tag, onJoin callback and busy-disable.
            if (control.isSecondary) {
                OnePadelSecondaryButton(label, onClick = onJoin, modifier = joinModifier, enabled = !isBusy)
            } else {
                OnePadelPrimaryButton(label, onClick = onJoin, modifier = joinModifier, enabled = !isBusy)
            }
        }
        // Renders nothing; the caller's modifier is not applied to anything.
        ConvocatoriaDetailFacts.PlaceControl.None -> Unit
    }
}

/**
 * "No puedo ir": sólo si [showsDecline]. Comparte una fila con el contenido, que ocupa el ancho
 * restante.
 */
@Composable
private fun WithDecline(
    showsDecline: Boolean,
    isBusy: Boolean,
    texts: ConvocatoriaTexts,
    onDecline: () -> Unit,
    modifier: Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    // Without the decline button, the content gets the caller's modifier unchanged, so the layout
    // is the same as with no wrapper.
    if (!showsDecline) {
        content(modifier)
        return
    }
    // The caller's modifier goes on the Row and the content gets a fresh modifier. The caller's
    // padding or tags therefore apply once, around the whole row.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the content all the width left after the decline button and the 10.dp
        // gap.
        content(Modifier.weight(1f))
        // IntrinsicSize.Max sizes the decline button to its widest content, so the weighted
        // content cannot squeeze its label. The button shares isBusy with the main action.
        OnePadelSecondaryButton(
            text = texts.string(R.string.convocatoria_decline),
            onClick = onDecline,
            modifier = Modifier.width(IntrinsicSize.Max).testTag("convocatoria.decline"),
            enabled = !isBusy,
        )
    }
}

/**
 * Shown once the user holds a place. The icon, tint and label come from the MyPlace value, and a
 * trailing text button calls onLeave.
 */
@Composable
private fun MyPlaceBadge(
    place: ConvocatoriaDetailFacts.MyPlace,
    isBusy: Boolean,
    texts: ConvocatoriaTexts,
    onLeave: () -> Unit,
    modifier: Modifier,
) {
    val colors = OnePadelTheme.colors
    // Exhaustive over the three MyPlace values, so adding a value forces a new branch here.
    val (labelRes, icon) =
        when (place) {
            ConvocatoriaDetailFacts.MyPlace.CONFIRMED ->
                R.string.convocatoria_place_confirmed to Icons.Rounded.CheckCircle
            ConvocatoriaDetailFacts.MyPlace.WAITLISTED ->
                R.string.convocatoria_place_waitlisted to Icons.Rounded.HourglassTop
            ConvocatoriaDetailFacts.MyPlace.REQUESTED ->
                R.string.convocatoria_place_requested to Icons.AutoMirrored.Rounded.Send
        }
    // Only CONFIRMED gets the favor result color; waitlisted and requested share the neutral icon
    // color. The same tint drives the border, at alpha 0.55 for confirmed and 0.3 otherwise.
    val tint =
        if (place == ConvocatoriaDetailFacts.MyPlace.CONFIRMED) colors.results.favor else colors.details.icon
    // The minimum width of 280.dp and height of 52.dp keep the badge from shrinking below the size
    // of the join button it replaces. The end padding is small because the trailing TextButton has
    // its own padding.
    Row(
        modifier =
            modifier
                .defaultMinSize(minWidth = 280.dp, minHeight = 52.dp)
                .background(colors.surfaces.grouped, OnePadelLayout.controlShape)
                .border(1.dp, tint.copy(alpha = if (place == ConvocatoriaDetailFacts.MyPlace.CONFIRMED) 0.55f else 0.3f), OnePadelLayout.controlShape)
                .padding(start = 16.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the label text carries the meaning for accessibility.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        // The label takes the width left beside the icon and the leave button, wrapping to at most
        // two lines.
        Text(
            text = texts.string(labelRes),
            modifier = Modifier.weight(1f).testTag("convocatoria.status"),
            style = MaterialTheme.typography.titleMedium,
            color = colors.content.primary,
            maxLines = 2,
        )
        // The same onLeave callback serves both leaving and cancelling a request; only the visible
        // label differs by place.
        TextButton(onClick = onLeave, enabled = !isBusy, modifier = Modifier.testTag("convocatoria.withdraw")) {
            // Al PEDIR plaza el botón cancela la solicitud, no «sale» de nada que no está dentro.
            val secondary =
                texts.string(
                    if (place == ConvocatoriaDetailFacts.MyPlace.REQUESTED) {
                        R.string.common_cancel
                    } else {
                        R.string.convocatoria_leave
                    },
                )
            Text(
                secondary,
                style = MaterialTheme.typography.labelMedium,
                color = colors.content.secondary,
            )
        }
    }
}

/**
 * Badge shown before registration opens: a lock icon, a title built from openingDetailParts and an
 * optional countdown. Both texts are computed from the now passed in, so they change only when the
 * caller recomposes with a new now.
 */
@Composable
private fun OpensLaterBadge(
    opensAt: Instant,
    now: Instant,
    texts: ConvocatoriaTexts,
    modifier: Modifier,
) {
    val colors = OnePadelTheme.colors
    // parts is a pair whose two halves are joined with a space, both for the visible title and for
    // the spoken description.
    val parts = texts.openingDetailParts(opensAt, now)
    // A null countdown drops both the schedule line and the trailing ", countdown" part of the
    // description. For example, parts ("A", "B") with countdown "C" gives the description "A B,
    // C".
    val countdown = texts.openingCountdown(opensAt, now)
    // Título, momento exacto y cuenta atrás se anuncian como un único elemento.
    val description =
        listOfNotNull("${parts.first} ${parts.second}", countdown).joinToString(", ")
    // clearAndSetSemantics sits before the padding and replaces the semantics of the icon and
    // texts, so the screen reader announces the badge as one element with the combined
    // description.
    Row(
        modifier =
            modifier
                .defaultMinSize(minHeight = 52.dp)
                .background(colors.surfaces.grouped, OnePadelLayout.controlShape)
                .border(1.dp, colors.details.separator, OnePadelLayout.controlShape)
                .testTag("convocatoria.opensLater")
                .clearAndSetSemantics { contentDescription = description }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.details.icon)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "${parts.first} ${parts.second}",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                color = colors.content.primary,
            )
            // The countdown line appears only when openingCountdown returns a value.
            if (countdown != null) {
                IconLine(Icons.Rounded.Schedule, countdown, MaterialTheme.typography.labelMedium, colors.content.secondary, iconSize = 12.dp)
            }
        }
    }
}

/**
 * Invitar a jugar: acción secundaria. Sin [onInvitePeople] abre un menú para enviar la invitación
 * con el share del sistema o copiar el enlace; tras copiarlo el botón lo confirma unos segundos.
 */
@Composable
fun ConvocatoriaInviteButton(
    message: String,
    link: String,
    subject: String,
    compact: Boolean,
    texts: ConvocatoriaTexts,
    /** Si viene, el toque lo llama en lugar de abrir el menú de compartir. */
    onInvitePeople: (() -> Unit)? = null,
) {
    // The button calls onInvitePeople when given; otherwise it opens a two-item menu to send
    // through the system share sheet or to copy the link. The copied flag swaps the label and icon
    // for two seconds.
    val colors = OnePadelTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // The effect is keyed on copied. When it turns true, it waits 2000 ms and resets it, and the
    // reset restarts the effect, which then does nothing. Copying again while the flag is already
    // true does not change the key, so the timer is not extended. Leaving composition cancels the
    // wait.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2_000)
            copied = false
        }
    }
    // While copied is true, the label reads "copied" and the icon becomes a check. In compact mode
    // the label is spoken but not shown.
    val label = texts.string(if (copied) R.string.convocatoria_copied else R.string.convocatoria_invite)
    val icon = if (copied) Icons.Rounded.Check else Icons.Rounded.Share
    // The lambda is remembered per onInvitePeople, so it is rebuilt when the callback changes. The
    // same lambda serves the pointer click and the accessibility action.
    val openShare =
        remember(onInvitePeople) {
            {
                if (onInvitePeople != null) onInvitePeople() else menuOpen = true
            }
        }
    // The Box anchors the DropdownMenu to the button's position.
    Box {
        // clip comes before background and clickable so the ripple follows the control shape.
        // clearAndSetSemantics replaces the icon and text semantics with a single button whose
        // description is the current label.
        Row(
            modifier =
                Modifier
                    .defaultMinSize(minWidth = 52.dp, minHeight = 52.dp)
                    .clip(OnePadelLayout.controlShape)
                    .background(colors.actions.secondary, OnePadelLayout.controlShape)
                    .clickable(role = Role.Button, onClick = openShare)
                    .testTag("convocatoria.share")
                    .clearAndSetSemantics {
                        contentDescription = label
                        role = Role.Button
                        // Returning true reports the accessibility action as handled.
                        onClick { openShare(); true }
                    }
                    .padding(horizontal = if (compact) 16.dp else 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.content.primary)
            // Compact mode shows only the icon; the 52.dp minimum keeps it a square touch target.
            if (!compact) {
                Text(text = label, style = MaterialTheme.typography.titleMedium, color = colors.content.primary, maxLines = 1)
            }
        }
        // The menu can only open through openShare when onInvitePeople is null. Dismissing it just
        // clears the flag.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The menu closes before the share intent is sent, so it is not still open when the
            // user returns.
            DropdownMenuItem(
                text = { Text(texts.string(R.string.convocatoria_send_invitation)) },
                onClick = {
                    menuOpen = false
                    context.shareText(message, subject)
                },
                modifier = Modifier.testTag("convocatoria.share.send"),
                leadingIcon = { Icon(Icons.Rounded.Share, contentDescription = null) },
            )
            // The copy runs in the remembered composition scope because setClipEntry suspends.
            // copied is set only after the write returns, which starts the two-second
            // confirmation.
            DropdownMenuItem(
                text = { Text(texts.string(R.string.convocatoria_copy_link)) },
                onClick = {
                    menuOpen = false
                    scope.launch {
                        // Same write as copyInviteLink: the subject is the clip label and the link
                        // is the text.
                        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(subject, link)))
                        copied = true
                    }
                },
                modifier = Modifier.testTag("convocatoria.copyInvite"),
                leadingIcon = { Icon(Icons.Rounded.ContentCopy, contentDescription = null) },
            )
        }
    }
}

/**
 * Campana «seguir esta serie»: alterna seguir y dejar de seguir. La descripción accesible une la
 * acción y la nota de lo que implica seguir.
 */
@Composable
fun ConvocatoriaFollowBell(
    following: Boolean,
    isBusy: Boolean,
    texts: ConvocatoriaTexts,
    onClick: () -> Unit,
) {
    // A 52.dp icon-only toggle. The spoken description combines the action the tap will take with
    // the note for the current follow state.
    val colors = OnePadelTheme.colors
    // The label names the action the tap performs: unfollow while following, follow otherwise.
    val label = texts.string(
        if (following) R.string.convocatoria_unfollow_series else R.string.convocatoria_follow_series
    )
    val note = followNote(following, texts)
    Box(
        modifier =
            Modifier
                .size(52.dp)
                .clip(OnePadelLayout.controlShape)
                .background(colors.actions.secondary, OnePadelLayout.controlShape)
                .clickable(enabled = !isBusy, role = Role.Button, onClick = onClick)
                .clearAndSetSemantics {
                    // Spoken as the label, a period, then the note, so the implication of
                    // following is read with the button.
                    contentDescription = "$label. $note"
                    role = Role.Button
                    // The accessibility click is registered only when not busy, matching
                    // clickable(enabled = !isBusy), so screen readers are not offered an action
                    // the pointer path ignores.
                    if (!isBusy) onClick { onClick(); true }
                }
                .testTag("convocatoria.follow"),
        contentAlignment = Alignment.Center,
    ) {
        // A filled bell and primary tint while following; an outlined bell with the icon color
        // otherwise.
        Icon(
            imageVector = if (following) Icons.Rounded.Notifications else Icons.Rounded.NotificationsNone,
            contentDescription = null,
            tint = if (following) colors.content.primary else colors.details.icon,
        )
    }
}

/**
 * Shared by the bell and by ConvocatoriaFollowNote, so the visible note and the spoken note always
 * match for the same state.
 */
private fun followNote(following: Boolean, texts: ConvocatoriaTexts): String = texts.string(
    if (following) R.string.convocatoria_follow_note_following else R.string.convocatoria_follow_note
)

/** La misma nota que acompaña a la campana, para mostrarla aparte; con [showsIcon] lleva el icono
 *  de la campana en su estado. Se oculta a la accesibilidad. */
@Composable
fun ConvocatoriaFollowNote(
    following: Boolean,
    texts: ConvocatoriaTexts,
    showsIcon: Boolean = true,
) {
    // Shows the follow note on its own, with or without the bell icon.
    val colors = OnePadelTheme.colors
    val note = followNote(following, texts)
    // The empty clearAndSetSemantics hides the note from accessibility, because the bell's
    // description already includes the same text.
    Box(
        modifier = Modifier.clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // With the icon, the note can wrap to four lines; without it, the Text has no line limit.
        if (showsIcon) {
            IconLine(
                icon = if (following) Icons.Rounded.Notifications else Icons.Rounded.NotificationsNone,
                text = note,
                style = MaterialTheme.typography.labelMedium,
                contentColor = colors.details.metadata,
                maxLines = 4,
                iconSize = 14.dp,
            )
        } else {
            Text(note, style = MaterialTheme.typography.labelMedium, color = colors.details.metadata)
        }
    }
}

/**
 * Empezar la serie: botón principal, habilitado sólo si [availability] lo permite. Si lo bloquean
 * conflictos de nombres, una línea debajo lo explica.
 */
@Composable
fun ConvocatoriaStartControl(
    availability: ConvocatoriaStartAvailability,
    texts: ConvocatoriaTexts,
    onStart: () -> Unit,
) {
    // The setup_start string is formatted with common_term_one as its single argument.
    val startLabel =
        texts.string(
            com.tellarex.app.R.string.setup_start,
            texts.string(com.tellarex.app.R.string.common_term_one),
        )
    // The button always shows and is enabled only when availability.canStart is true. The trailing
    // arrow is shown in both states.
    OnePadelPrimaryButton(
        text = startLabel,
        onClick = onStart,
        enabled = availability.canStart,
        trailingIcon = Icons.AutoMirrored.Rounded.ArrowForward,
        modifier = Modifier.fillMaxWidth().testTag("convocatoria.start"),
    )
    // Sólo cuando lo bloquean los nombres.
    if (availability is ConvocatoriaStartAvailability.NameConflicts) {
        // count chooses only between the singular and plural strings; the number itself is not
        // passed into the text.
        OnePadelNameConflictMark(
            text = texts.string(
                if (availability.count == 1) R.string.convocatoria_start_blocked_one
                else R.string.convocatoria_start_blocked_many
            ),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.testTag("convocatoria.start.blocked"),
        )
    }
}

/** Seguir la serie en directo: botón secundario con el icono de sensores. */
@Composable
fun ConvocatoriaLiveFollowButton(
    texts: ConvocatoriaTexts,
    onClick: () -> Unit,
) {
    // This button takes no busy flag, so it stays enabled at all times.
    val label = texts.string(com.tellarex.app.R.string.convocatoria_follow_live)
    OnePadelSecondaryButton(
        text = label,
        onClick = onClick,
        leadingIcon = Icons.Rounded.Sensors,
        modifier = Modifier.testTag("convocatoria.followLive"),
    )
}
