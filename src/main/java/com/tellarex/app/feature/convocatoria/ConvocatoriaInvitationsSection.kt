/*
 * Shows the invitations of a convocatoria and a confirmation sheet for declining one.
 * ConvocatoriaInvitationsSection sorts the invites, counts the pending ones for a header badge,
 * and hands each invite to InvitationRow. InvitationRow resolves an avatar face and maps the
 * status to a label and icon; for organizers it also adds a line from inviterLine.
 * ConvocatoriaDeclineConfirmation builds its title and message from the inviter names plus the
 * organizer, and offers one destructive action through ConvocatoriaActionSheet. All user-facing
 * text comes through ConvocatoriaTexts.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.HighlightOff
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelPlayerLabel
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.components.rememberOnePadelFace
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.backend.RemoteOccurrenceInvite
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.engine.PersonID

// ––– Invitations –––––––––––––––––––––––––––––––––––––––––––

@Composable
internal fun ConvocatoriaInvitationsSection(
    invitations: List<RemoteOccurrenceInvite>,
    isOrganizer: Boolean,
    texts: ConvocatoriaTexts
) {
    // Rows follow the declaration order of the Status enum, then the invitee name ignoring case.
    // So "bea" comes before "Carlos" within the same status.
    val sorted = invitations.sortedWith(
        compareBy<RemoteOccurrenceInvite> { it.inviteStatus.ordinal }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.invitee }
    )
    // The count is taken from the unsorted list, which gives the same number as the sorted one.
    // With no invitations the count is 0, so only the header shows, without a badge.
    val pending = invitations.count { it.inviteStatus == RemoteOccurrenceInvite.Status.PENDING }

    Column(
        modifier = Modifier.testTag("convocatoria.invitations"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OnePadelSectionHeader(
            title = texts.string(
                if (isOrganizer) R.string.convocatoria_invitations_title
                else R.string.convocatoria_invitations_mine_title
            ),
            modifier = Modifier.padding(bottom = 4.dp),
            trailing = {
                if (pending > 0) {
                    // pending is passed twice. The first picks the plural form and the second
                    // fills the number in, so 3 selects the form for 3 and prints 3.
                    val description = texts.quantity(R.plurals.convocatoria_invitations_pending, pending, pending)
                    Text(
                        text = pending.toString(),
                        modifier = Modifier.semantics {
                            // Screen readers announce this phrase instead of the bare digit shown
                            // on screen.
                            contentDescription = description
                        }.testTag("convocatoria.invitations.pending"),
                        style = MaterialTheme.typography.titleSmall.tabular(),
                        color = OnePadelTheme.colors.details.metadata
                    )
                }
            }
        )

        // A divider follows every row, including the last one.
        for (invite in sorted) {
            InvitationRow(invite = invite, isOrganizer = isOrganizer, texts = texts)
            OnePadelDivider()
        }
    }
}

@Composable
private fun InvitationRow(invite: RemoteOccurrenceInvite, isOrganizer: Boolean, texts: ConvocatoriaTexts) {
    val colors = OnePadelTheme.colors
    // The backend avatar key is used only when the local face has no image of its own and is not hidden.
    val personId = invite.inviteePersonId.canonicalUuid()?.let(::PersonID)
    val localFace = rememberOnePadelFace(invite.invitee, personId)
    val avatarKey = invite.inviteeAvatarKey?.takeIf {
        localFace.landscapeKey == null && localFace.photo == null && !localFace.isHidden
    }
    // copy keeps every other field of the local face and replaces only landscapeKey.
    val face = avatarKey?.let { localFace.copy(landscapeKey = it) } ?: localFace
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 50.dp)
            .semantics(mergeDescendants = true) { }
            .testTag("convocatoria.invitation.${invite.inviteId}")
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all leftover width, which keeps the status label at the
        // row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            OnePadelPlayerLabel(face = face, diameter = 30.dp)
            if (isOrganizer) {
                // The 42.dp start inset equals the 30.dp avatar diameter plus 12.dp.
                Text(
                    text = inviterLine(invite, texts),
                    modifier = Modifier.padding(start = 42.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.content.secondary
                )
            }
        }

        // The when is an expression over the enum, so it must cover every status. Adding a new
        // Status value fails to compile until it is mapped here.
        val (statusLabelRes, icon, kind) = when (invite.inviteStatus) {
            RemoteOccurrenceInvite.Status.PENDING -> Triple(R.string.convocatoria_invitation_pending, Icons.Rounded.HourglassEmpty, OnePadelStatusKind.Pending)
            RemoteOccurrenceInvite.Status.ACCEPTED -> Triple(R.string.convocatoria_invitation_accepted, Icons.Rounded.CheckCircle, OnePadelStatusKind.Confirmed)
            RemoteOccurrenceInvite.Status.DECLINED -> Triple(R.string.convocatoria_invitation_declined, Icons.Rounded.HighlightOff, OnePadelStatusKind.Neutral)
        }
        OnePadelStatusLabel(text = texts.string(statusLabelRes), icon = icon, kind = kind)
    }
}

/**
 * The checks run in order, so an invite marked mine says "by you" even when an inviter name is
 * present.
 */
private fun inviterLine(invitation: RemoteOccurrenceInvite, texts: ConvocatoriaTexts): String = when {
    invitation.mine -> texts.string(R.string.convocatoria_invitation_by_you)
    invitation.inviter != null -> texts.string(R.string.convocatoria_invitation_by, invitation.inviter!!)
    else -> texts.string(R.string.convocatoria_invitation)
}

/**
 * Besides the decline action, the sheet can only be closed through onDismiss.
 */
@Composable
internal fun ConvocatoriaDeclineConfirmation(
    inviters: List<String>,
    organizer: String?,
    texts: ConvocatoriaTexts,
    onDecline: () -> Unit,
    onDismiss: () -> Unit
) {
    // The title names the inviters; the message also counts the organizer when not among them.
    val affected = if (organizer != null && !inviters.contains(organizer)) {
        // The contains check is an exact string match. With inviters ["Ana"] and organizer "Luis",
        // affected becomes ["Ana", "Luis"]. If the organizer is "Ana", affected stays ["Ana"].
        inviters + organizer
    } else {
        inviters
    }
    // The title uses the one-form only for exactly one inviter, so an empty list gets the
    // many-form. The message's plural follows affected.size: 2 in the example above.
    ConvocatoriaActionSheet(
        title = texts.string(
            if (inviters.size == 1) R.string.convocatoria_decline_title_one
            else R.string.convocatoria_decline_title_many,
            texts.list(inviters)
        ),
        message = texts.quantity(R.plurals.convocatoria_decline_message, affected.size, texts.list(affected)),
        actions = listOf(
            ConvocatoriaSheetAction(
                title = texts.string(R.string.convocatoria_decline_confirm),
                destructive = true,
                onClick = onDecline
            )
        ),
        onDismiss = onDismiss,
        testTag = "convocatoria.decline"
    )
}
