/*
 * Shows the guest's claim step according to the model's claim phase. Claimed gets a confirmed
 * badge, Unavailable gets a muted note, and every other phase gets an interactive card. In
 * ClaimCard, each claimable name becomes a NameButton. A tap only stores that name in saveable
 * local state, which opens a confirm dialog, and onClaim runs only when the dialog is confirmed.
 * While the phase is Claiming, every button is disabled and the matching one shows a spinner. A
 * Failed phase adds its message below the buttons.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.text
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.sync.OnePadelGuestResultModel

/**
 * Claim step behind the guest result: a badge once a name is claimed, a calm non-interactive note
 * while claiming is unavailable, and otherwise a card where the guest taps the name they played as.
 */
@Composable
fun GuestClaimSection(
    state: OnePadelGuestResultModel.State,
    onClaim: (String) -> Unit,
) {
    // Only Claimed and Unavailable are matched here. Every other phase, including Claiming and
    // Failed, falls through to ClaimCard, which reads the phase again to choose spinners, disabled
    // buttons and the error text.
    when (val phase = state.claimPhase) {
        is OnePadelGuestResultModel.ClaimPhase.Claimed -> ClaimedBadge(phase.name)
        // This row has no click handler and its icon has a null description, so it is a passive
        // note that a screen reader announces only through its text.
        OnePadelGuestResultModel.ClaimPhase.Unavailable ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = OnePadelTheme.colors.details.metadata,
                )
                Text(
                    text = stringResource(R.string.tournament_guest_claim_soon),
                    color = OnePadelTheme.colors.details.metadata,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        else -> ClaimCard(state, onClaim)
    }
}

@Composable
private fun ClaimCard(
    state: OnePadelGuestResultModel.State,
    onClaim: (String) -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Holds the tapped but unconfirmed name, and the dialog below is shown whenever it is
    // non-null. rememberSaveable keeps the choice, and so the open dialog, across configuration
    // changes.
    var pending by rememberSaveable { mutableStateOf<String?>(null) }
    // This is non-null only in the Claiming phase. The single value drives both the spinner on the
    // matching button and the disabling of all buttons.
    val claimingName = (state.claimPhase as? OnePadelGuestResultModel.ClaimPhase.Claiming)?.name

    OnePadelCard(modifier = Modifier.testTag("guestResult.claim")) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OnePadelOverline(
                    stringResource(R.string.tournament_guest_claim_overline, stringResource(R.string.common_term_one)),
                    icon = Icons.Rounded.TouchApp,
                )
                Text(
                    text = stringResource(R.string.tournament_guest_claim_title),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // With at most two items per row and weight(1f) on each button, names split into two
            // equal columns. For example, three names give one row of two and a last row where the
            // single button takes the full width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 2,
            ) {
                // A tap only records the name in pending and does not call onClaim. Setting
                // enabled to claimingName == null means that during a claim no name can be tapped,
                // not even the one being claimed.
                state.claimableNames.forEach { name ->
                    NameButton(
                        name = name,
                        isClaiming = claimingName == name,
                        enabled = claimingName == null,
                        onClick = { pending = name },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            (state.claimPhase as? OnePadelGuestResultModel.ClaimPhase.Failed)?.let { failed ->
                Text(
                    text = failed.message.text(),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog sits outside the card and is driven only by pending. Dismissing it clears the
    // choice, and confirming it passes the stored name to onClaim.
    pending?.let { name ->
        OnePadelConfirmDialog(
            title = stringResource(R.string.tournament_guest_claim_confirm_title, name),
            confirmLabel = stringResource(R.string.tournament_guest_claim_confirm),
            onConfirm = { onClaim(name) },
            onDismiss = { pending = null },
        )
    }
}

@Composable
private fun NameButton(
    name: String,
    isClaiming: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    // The 48dp minimum height sets the touch target. Because clickable comes before padding, the
    // padded area is tappable too. clearAndSetSemantics makes the whole button announce just the
    // name instead of its avatar and text separately.
    Row(
        modifier =
            modifier
                .defaultMinSize(minHeight = 48.dp)
                .background(colors.surfaces.raised, OnePadelLayout.controlShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 12.dp)
                .testTag("guestResult.claim.$name")
                .clearAndSetSemantics { contentDescription = name },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnePadelAvatar(name = name, size = 24.dp)
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.content.primary,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
        )
        // The spinner appears only on the button whose name is currently being claimed, and all
        // other buttons render nothing here.
        when {
            isClaiming ->
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.actions.selection, strokeWidth = 2.dp)
            else -> Unit
        }
    }
}

@Composable
private fun ClaimedBadge(
    name: String,
) {
    val colors = OnePadelTheme.colors
    val claimedDescription = stringResource(R.string.tournament_guest_claimed_cd, name)
    // mergeDescendants with one contentDescription makes the badge a single accessibility element.
    // The icons have null descriptions, so only the formatted claimed text is read.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) { contentDescription = claimedDescription }
                .testTag("guestResult.claimed"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.results.favor)
        OnePadelAvatar(name = name, size = 24.dp, isViewer = true)
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.content.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        // This trailing icon has no size modifier, so it renders at the Icon default size instead
        // of the 24dp used by the leading icon.
        Icon(imageVector = Icons.Rounded.History, contentDescription = null, tint = colors.results.favor)
    }
}
