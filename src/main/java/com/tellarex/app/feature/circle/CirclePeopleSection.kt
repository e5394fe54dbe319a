/*
 * Shows a list of people search hits as tappable rows, or, when the list is empty, an empty state
 * with a button that starts finding friends. CirclePeopleSection picks between those two branches
 * and lays out one CircleHitRow per hit. CircleHitRow builds the visible hint line and a single
 * screen-reader description from the same two hit fields, hasAccount and meetings, so the rules
 * for the two must change together. hint draws one small icon-and-label pair. Tapping a row passes
 * the person's raw id string to onOpenPerson.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.friends.OnePadelPeopleSearch

/**
 * The people section of the Circle index: one row per person — face, name, and
 * quiet hints (account / meetings together / guest). Tapping a row opens the profile.
 */
@Composable
fun CirclePeopleSection(
    hits: List<OnePadelPeopleSearch.Hit>,
    faces: OnePadelFaces,
    onOpenPerson: (String) -> Unit,
    onFindFriends: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OnePadelSectionHeader(
            title = stringResource(R.string.circle_people),
            modifier = Modifier.testTag("circle.people"),
        )
        // With no hits, onOpenPerson can never fire, and onFindFriends is reachable only through
        // the button in this branch.
        if (hits.isEmpty()) {
            OnePadelEmptyState(
                title = stringResource(R.string.circle_no_one_title),
                message = stringResource(R.string.circle_no_one_message_friends),
                icon = Icons.Rounded.PersonOff,
            )
            OnePadelSecondaryButton(
                text = stringResource(R.string.circle_friends_find),
                leadingIcon = Icons.Rounded.PersonAdd,
                onClick = onFindFriends,
            )
        } else {
            Column {
                hits.forEachIndexed { index, hit ->
                    CircleHitRow(
                        hit = hit,
                        faces = faces,
                        onClick = { onOpenPerson(hit.personId.rawValue) },
                    )
                    // A divider goes only between rows. For 3 hits lastIndex is 2, so dividers
                    // follow indices 0 and 1 and nothing trails the last row.
                    if (index < hits.lastIndex) OnePadelDivider()
                }
            }
        }
    }
}

@Composable
private fun CircleHitRow(
    hit: OnePadelPeopleSearch.Hit,
    faces: OnePadelFaces,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val accountSpoken = stringResource(R.string.circle_hit_account_spoken)
    // The guest string is resolved once and serves as both the spoken hint and the visible label
    // at the guest hint below.
    val guestSpoken = stringResource(R.string.circle_hit_guest)
    // Single spoken description for the whole row, read by accessibility services.
    val spoken = buildList {
        add(hit.name)
        if (hit.hasAccount) add(accountSpoken)
        // The meetings count takes precedence over the guest label, and guest appears only with no
        // account and zero meetings. For example, hasAccount=true with meetings=2 gives name,
        // account, plural text; hasAccount=false with meetings=0 gives name, guest;
        // hasAccount=true with meetings=0 gives name, account.
        if (hit.meetings > 0) {
            // meetings is passed twice, once to choose the plural form and once as the format
            // argument inserted into it.
            add(
                pluralStringResource(
                    R.plurals.circle_hit_meetings_spoken,
                    hit.meetings,
                    hit.meetings,
                ),
            )
        } else if (!hit.hasAccount) {
            add(guestSpoken)
        }
    }.joinToString(". ")

    // clickable comes before padding, so the vertical padding is part of the tap target.
    // clearAndSetSemantics replaces the children's text and icon semantics with the joined spoken
    // string.
    Row(
        modifier = Modifier
            .testTag("circle.person.${hit.personId.rawValue}")
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp)
            .clearAndSetSemantics { contentDescription = spoken },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnePadelPersonAvatar(
            faces = faces,
            personId = hit.personId,
            name = hit.name,
            size = CircleAvatarSizes.row,
        )
        // weight(1f) gives this column the width left after the avatar and chevron, so a long name
        // ellipsizes instead of pushing the chevron off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = hit.name,
                style = MaterialTheme.typography.titleSmall,
                color = colors.headers.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These visible hints repeat the spoken rules above, but the meetings hint shows
                // only the bare number next to an icon.
                if (hit.hasAccount) {
                    hint(
                        icon = Icons.Rounded.Verified,
                        text = stringResource(R.string.circle_hit_account),
                        color = colors.headers.brand,
                    )
                }
                if (hit.meetings > 0) {
                    hint(
                        icon = CircleIcons.against,
                        text = hit.meetings.toString(),
                        color = colors.details.metadata,
                    )
                } else if (!hit.hasAccount) {
                    hint(
                        icon = Icons.Rounded.Person,
                        text = guestSpoken,
                        color = colors.details.metadata,
                    )
                }
            }
        }
        // The chevron is decorative and has a null description, because the row's own semantics
        // already describe the tap.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.details.icon,
        )
    }
}

/**
 * hint draws one hint as an icon and label tinted with the same color. It carries no semantics of
 * its own because the enclosing row clears its children's semantics.
 */
@Composable
private fun hint(
    icon: ImageVector,
    text: String,
    color: Color,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's description stays null because the meaning is carried by the text beside it
        // and by the row's spoken string.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = color,
        )
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = color,
        )
    }
}
