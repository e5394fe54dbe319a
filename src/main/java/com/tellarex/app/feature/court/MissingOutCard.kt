/*
 * Decides which sign-up prompt a standings screen should show and draws it. missingOutAudience
 * derives a MissingOutAudience from backend configuration, sign-in state and whether any standings
 * player carries a personID. MissingOutCard takes that value and renders a header, a two-column
 * grid of locked feature tiles and, for Viewer only, a create-account button that calls onSignIn.
 * Tile is the private grid cell, choosing tint and label per item and per audience.
 * SavedToAccountNote is a separate confirmation row, and test tags on each root tell the variants
 * apart in UI tests.
 */
package com.tellarex.app.feature.court

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.model.TournamentRecord

// Null when there is no backend or when at least one player is already linked to an account.
fun missingOutAudience(
    isBackendConfigured: Boolean,
    isSignedIn: Boolean,
    record: TournamentRecord,
): MissingOutAudience? {
    if (!isBackendConfigured) return null
    // Sign-in is checked before linked players, so a signed-out user on a configured backend
    // always gets Viewer, even when some players are already linked.
    if (!isSignedIn) return MissingOutAudience.Viewer
    // One standing with a non-null personID is enough to hide the card; an empty standings list
    // gives false and so returns Players.
    val hasPersonLinked = record.standings.any { it.player.personID != null }
    return if (hasPersonLinked) null else MissingOutAudience.Players
}

@Composable
fun MissingOutCard(
    audience: MissingOutAudience,
    onSignIn: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Only Viewer is singled out; any other audience takes the players icon, title and test tag.
    val isViewer = audience == MissingOutAudience.Viewer
    OnePadelCard(
        modifier = Modifier.testTag(
            if (isViewer) "standings.guestSave" else "standings.playersWithoutAccount",
        ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (isViewer) Icons.Rounded.PersonAdd else Icons.Rounded.Groups,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.headers.title,
                )
                Text(
                    text = stringResource(
                        if (isViewer) R.string.court_missing_title_viewer
                        else R.string.court_missing_title_players,
                    ),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // The exhaustive when blocks in Tile show four entries, so chunked(2) yields two rows
            // of two, and weight 1f on each tile splits each row's width equally.
            MissingOutItem.entries.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEach { item ->
                        Tile(item = item, viewer = isViewer, modifier = Modifier.weight(1f))
                    }
                }
            }

            // Players get no button, so for them the card only informs and onSignIn is never
            // called.
            if (isViewer) {
                OnePadelPrimaryButton(
                    text = stringResource(R.string.court_missing_create_account),
                    onClick = onSignIn,
                    modifier = Modifier.fillMaxWidth().testTag("standings.guestSignIn"),
                )
            }
        }
    }
}

@Composable
private fun Tile(
    item: MissingOutItem,
    viewer: Boolean,
    modifier: Modifier,
) {
    val colors = OnePadelTheme.colors
    // RivalsAndPartners and HeadToHead share the favor color, while History and Titles each have
    // their own tint.
    val iconTint = when (item) {
        MissingOutItem.History -> colors.details.icon
        MissingOutItem.RivalsAndPartners -> colors.results.favor
        MissingOutItem.HeadToHead -> colors.results.favor
        MissingOutItem.Titles -> colors.results.achievement
    }
    val labelRes = when (item) {
        // History is the only label that changes with the audience; the other three strings are
        // the same for both.
        MissingOutItem.History -> if (viewer) R.string.court_missing_history_viewer else R.string.court_missing_history_players
        MissingOutItem.RivalsAndPartners -> R.string.court_missing_rivals
        MissingOutItem.HeadToHead -> R.string.court_missing_head_to_head
        MissingOutItem.Titles -> R.string.court_missing_titles
    }
    val label = stringResource(labelRes)

    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(iconTint.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = item.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconTint,
                )
            }
            // Declared after the square, the lock badge is drawn on top of it; aligned bottom-end
            // and shifted 4dp right and down, it overhangs the square's corner.
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 4.dp, y = 4.dp)
                    .clip(CircleShape)
                    .background(colors.surfaces.raised)
                    .padding(3.dp)
                    .size(10.dp),
                tint = colors.details.metadata,
            )
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.content.primary,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
fun SavedToAccountNote() {
    val colors = OnePadelTheme.colors
    Row(
        modifier = Modifier
            .testTag("standings.savedToAccount")
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.results.favor,
        )
        Text(
            text = stringResource(R.string.court_saved_to_account),
            color = colors.results.favor,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
