/*
 * Renders the Friends mode of the Circle screen from a CircleUiState and sends every tap back
 * through CircleFriendsActions. CircleFriendsContent is the entry point for the list. It stacks
 * the filter bar and the added-me section. It then shows exactly one of three things, checked in
 * order: the empty state, the plain friend list or a ranked table. Suggestions, online people and
 * a no-results notice come last. People with accounts share AccountRow and AccountAvatar, while
 * friends use FriendRow with a second line built by friendSubtitle. Dividers go only between rows,
 * never after the last one. FriendsRateLimitedNotice is a separate dialog that callers show on
 * their own.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.LocalOnePadelOpenPerson
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelNoticeDialog
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.rememberPhoto
import com.tellarex.app.ui.format.rememberDialect
import com.tellarex.app.ui.format.rememberLocale
import com.tellarex.app.ui.format.shortDate
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.OnePadelSuggestedPerson
import com.tellarex.core.friends.OnePadelFriendEntry
import com.tellarex.core.friends.OnePadelFriendsFilter
import com.tellarex.core.results.OnePadelCircleSort
import com.tellarex.engine.PersonID

import java.util.concurrent.TimeUnit

// The Friends mode: the filter bar, people who added you, your friends or a ranked list,
// suggestions and people online.

@Composable
fun CircleFriendsContent(state: CircleUiState, faces: OnePadelFaces, actions: CircleFriendsActions) {
    Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
        // The bar is hidden only when the whole state is empty. Its "All" count is read from
        // state.list.friends, while the rows drawn below come from state.friends.
        if (!state.isEmpty) FriendsFilterBar(state.filter, state.list.friends.size, actions.onFilter)
        // People who added you, with add-back; only on the unfiltered, unsearched list.
        if (state.filter == OnePadelFriendsFilter.ALL && !state.isSearching && state.list.addedMe.isNotEmpty()) {
            AddedMeSection(state, faces, actions)
        }
        when {
            state.isEmpty -> FriendsEmpty(actions.onFindFriends)
            state.filter == OnePadelFriendsFilter.ALL -> {
                if (state.friends.isNotEmpty()) {
                    FriendsSection(
                        state.friends, faces, actions,
                        showsFootnote = !state.isSearching,
                    )
                }
            }
            else -> RankedSection(state, faces, actions.onOpenPerson)
        }
        // Suggestions and online people do not depend on the filter or on isEmpty, so they can
        // appear below the empty state or a ranked table.
        if (state.suggested.isNotEmpty()) SuggestionsSection(state, faces, actions)
        if (state.online.isNotEmpty()) OnlineSection(state, faces, actions)
        // The no-results notice is driven only by state.nothingFound and is drawn after every
        // other section.
        if (state.nothingFound) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                OnePadelEmptyState(
                    title = stringResource(R.string.circle_no_one_title),
                    message = stringResource(R.string.friends_search_none_message),
                    icon = Icons.Rounded.PersonOff,
                )
                FindFriendsButton(actions.onFindFriends)
            }
        }
    }
}

/** The filter switcher — one wrapping row: "All" with the friend count, then one chip per ranking. */
@Composable
private fun FriendsFilterBar(
    filter: OnePadelFriendsFilter,
    count: Int,
    onFilter: (OnePadelFriendsFilter) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the declaration order of the filter entries. The option whose sort is null
        // takes the count label, and it also takes the Groups icon through the elvis fallback.
        for (option in OnePadelFriendsFilter.entries) {
            val title = if (option.sort == null) stringResource(R.string.friends_filter_all, count) else option.title()
            CircleChip(
                text = title,
                icon = option.sort?.icon ?: Icons.Rounded.Groups,
                selected = option == filter,
                testTag = "circle.filter.${option.rawValue}",
                onSelect = { onFilter(option) },
            )
        }
    }
}

/**
 * Maps each filter to its label resource. The when is used as an argument value, so it must cover
 * every entry, and adding a new filter breaks compilation here until it gets a label.
 */
@Composable
private fun OnePadelFriendsFilter.title(): String = stringResource(
    when (this) {
        OnePadelFriendsFilter.ALL -> R.string.friends_title
        OnePadelFriendsFilter.BEST_PARTNER -> R.string.friends_filter_best_partner
        OnePadelFriendsFilter.TOUGHEST_RIVAL -> R.string.friends_filter_toughest_rival
        OnePadelFriendsFilter.MOST_FREQUENT -> R.string.friends_filter_most_frequent
    },
)

/** People who added you, each with how long ago they did and an add-back action. */
@Composable
private fun AddedMeSection(state: CircleUiState, faces: OnePadelFaces, actions: CircleFriendsActions) {
    val addedMe = state.list.addedMe
    // The clock is read once per composition, so every row measures its age against the same
    // instant until the next recomposition.
    val now = System.currentTimeMillis()
    Column(
        modifier = Modifier.testTag("circle.addedMe"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header shows how many people added you, taken from the same list the rows below
        // iterate.
        OnePadelSectionHeader(title = stringResource(R.string.friends_added_me_title)) {
            Text(
                text = addedMe.size.toString(),
                style = MaterialTheme.typography.titleMedium,
                color = OnePadelTheme.colors.details.metadata,
            )
        }
        for ((i, person) in addedMe.withIndex()) {
            // The age is clamped at zero and rounded down to whole days. A timestamp 36 hours old
            // gives 1, and a timestamp in the future gives 0, which shows the "today" copy.
            val days = TimeUnit.MILLISECONDS.toDays(maxOf(0L, now - person.addedAtEpochMillis)).toInt()
            AccountRow(
                id = person.personId,
                name = person.displayName,
                photoUrl = person.photoUrl,
                subtitle = if (days == 0) stringResource(R.string.friends_added_me_today)
                    else pluralStringResource(R.plurals.friends_added_me_days, days, days),
                actionText = stringResource(R.string.friends_add_back),
                tag = "circle.addedMe.${person.personId.rawValue}",
                faces = faces,
                onOpen = { actions.onOpenAccount(person.personId, person.displayName, person.photoUrl) },
                onAction = { actions.onAdd(person.personId, person.displayName, person.photoUrl) },
            )
            // With three people, indices 0 and 1 get a divider and index 2, the last index, gets
            // none.
            if (i < addedMe.lastIndex) OnePadelDivider()
        }
    }
}

/**
 * Draws the plain friend list under its header, with dividers between rows and an optional
 * footnote below.
 */
@Composable
private fun FriendsSection(
    friends: List<OnePadelFriendEntry>,
    faces: OnePadelFaces,
    actions: CircleFriendsActions,
    showsFootnote: Boolean,
) {
    Column(
        modifier = Modifier.testTag("circle.friends"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OnePadelSectionHeader(title = stringResource(R.string.friends_title))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            for ((i, friend) in friends.withIndex()) {
                // Friends are opened by the raw string id through onOpenPerson, unlike account
                // rows, which call onOpenAccount with a PersonID, name and photo.
                FriendRow(friend, faces) { actions.onOpenPerson(friend.personId.rawValue) }
                if (i < friends.lastIndex) OnePadelDivider()
            }
        }
        if (showsFootnote) FootNote(stringResource(R.string.friends_list_note))
    }
}

/** One friend as a full-width row: avatar, name, the shared-play subtitle and a chevron; tapping
 *  the row opens the person. */
@Composable
private fun FriendRow(friend: OnePadelFriendEntry, faces: OnePadelFaces, onOpen: () -> Unit) {
    val colors = OnePadelTheme.colors
    // Only an empty name falls back to the generic player label. A name made only of spaces is
    // kept as it is.
    val name = friend.name.ifEmpty { stringResource(R.string.circle_player) }
    Row(
        modifier = Modifier
            .testTag("circle.friend.${friend.personId.rawValue}")
            .fillMaxWidth()
            .clickable(onClickLabel = null, role = Role.Button, onClick = onOpen)
            .padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnePadelPersonAvatar(
            faces = faces,
            personId = friend.personId,
            name = name,
            size = CircleAvatarSizes.row,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                style = MaterialTheme.typography.titleSmall,
                color = colors.headers.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(text = friendSubtitle(friend), style = MaterialTheme.typography.bodySmall, color = colors.details.metadata)
        }
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.details.icon,
        )
    }
}

/** The friend row's second line: the last record's title, the date and the shared count for a
 *  linked person, the date and count for a guest. No shared games or no date fall back to the
 *  no-retas copy. */
@Composable
private fun friendSubtitle(friend: OnePadelFriendEntry): String {
    val lastPlayed = friend.circle?.lastPlayedEpochMillis
    // Either condition alone shows the no-retas copy. For example, a friend with 3 retas but no
    // circle data, so no date, still gets the fallback.
    if (friend.retas == 0 || lastPlayed == null) {
        return stringResource(R.string.friends_row_no_retas, stringResource(R.string.common_term_many))
    }
    val date = shortDate(lastPlayed, rememberLocale())
    return if (friend.hasAccount) {
        // A missing last record gives an empty title, but the subtitle string is still formatted
        // with it.
        val name = friend.lastRecord?.displayTitle(rememberDialect()) ?: ""
        // The reta count is passed twice: once as the number and once to termFor, which picks the
        // word shown next to it.
        stringResource(R.string.friends_row_subtitle, name, date, friend.retas, termFor(friend.retas))
    } else {
        stringResource(R.string.friends_row_subtitle_guest, date, friend.retas, termFor(friend.retas))
    }
}

/** A ranked list of your people by the chosen performance number. */
@Composable
private fun RankedSection(
    state: CircleUiState,
    faces: OnePadelFaces,
    onOpenPerson: (String) -> Unit,
) {
    // This returns without drawing anything when the filter has no sort. The caller only reaches
    // here for filters other than ALL.
    val sort = state.filter.sort ?: return
    Column(
        modifier = Modifier.testTag("circle.ranked"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the best-partner and toughest-rival sorts get the word legend above the table.
        // Other sorts get none.
        if (sort == OnePadelCircleSort.BEST_PARTNER || sort == OnePadelCircleSort.TOUGHEST_RIVAL) {
            CircleWordLegend()
        }
        // state.ranked is passed already ordered, and the sort only tells the table which number
        // to show.
        CircleTableList(
            shown = state.ranked,
            sort = sort,
            faces = faces,
            onOpenPerson = onOpenPerson,
        )
        FootNote(stringResource(R.string.friends_filter_note))
    }
}

/**
 * Lists suggested accounts, each with the reason it was suggested and an add button.
 */
@Composable
private fun SuggestionsSection(
    state: CircleUiState,
    faces: OnePadelFaces,
    actions: CircleFriendsActions,
) {
    Column(
        modifier = Modifier.testTag("circle.suggestions"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OnePadelSectionHeader(title = stringResource(R.string.circle_suggestions_title))
        for ((i, suggestion) in state.suggested.withIndex()) {
            val account = suggestion.account
            AccountRow(
                id = account.personId,
                name = account.displayName,
                photoUrl = account.photoUrl,
                subtitle = stringResource(
                    when (suggestion.reason) {
                        OnePadelSuggestedPerson.Reason.ADDED_YOU -> R.string.circle_suggestion_added_you
                        OnePadelSuggestedPerson.Reason.FRIEND_OF_FRIEND -> R.string.circle_suggestion_friend_of_friend
                        OnePadelSuggestedPerson.Reason.EVENT -> R.string.circle_suggestion_event
                    },
                ),
                actionText = stringResource(R.string.friends_add),
                tag = "circle.suggestion.${account.personId.rawValue}",
                faces = faces,
                onOpen = { actions.onOpenAccount(account.personId, account.displayName, account.photoUrl) },
                onAction = { actions.onAdd(account.personId, account.displayName, account.photoUrl) },
            )
            if (i < state.suggested.lastIndex) OnePadelDivider()
        }
    }
}

/**
 * Lists people who are currently online, each with an add button, using the same row as the
 * suggestions.
 */
@Composable
private fun OnlineSection(state: CircleUiState, faces: OnePadelFaces, actions: CircleFriendsActions) {
    Column(
        modifier = Modifier.testTag("circle.online"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OnePadelSectionHeader(title = stringResource(R.string.friends_online_title))
        for ((i, account) in state.online.withIndex()) {
            // Online people get no subtitle.
            AccountRow(
                id = account.personId,
                name = account.displayName,
                photoUrl = account.photoUrl,
                subtitle = null,
                actionText = stringResource(R.string.friends_add),
                tag = "circle.online.${account.personId.rawValue}",
                faces = faces,
                onOpen = { actions.onOpenAccount(account.personId, account.displayName, account.photoUrl) },
                onAction = { actions.onAdd(account.personId, account.displayName, account.photoUrl) },
            )
            if (i < state.online.lastIndex) OnePadelDivider()
        }
    }
}

/** An account person with an optional subtitle and an action button; tapping the row opens the
 *  account. The button's accessibility label names the person. */
@Composable
private fun AccountRow(
    id: PersonID,
    name: String,
    photoUrl: String?,
    subtitle: String?,
    actionText: String,
    tag: String,
    faces: OnePadelFaces,
    onOpen: () -> Unit,
    onAction: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The fallback name is used for the visible text, the avatar's face and the button's
    // accessibility label alike.
    val displayName = name.ifEmpty { stringResource(R.string.circle_player) }
    Row(
        modifier = Modifier
            .testTag(tag)
            .fillMaxWidth()
            .clickable(onClickLabel = null, role = Role.Button, onClick = onOpen)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner row is weighted so that the action button keeps its natural width at the end
        // of the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccountAvatar(faces, id, displayName, photoUrl)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.headers.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = colors.details.metadata)
                }
            }
        }
        OnePadelLinkButton(
            text = actionText,
            onClick = onAction,
            modifier = Modifier.testTag("$tag.add"),
            icon = Icons.Rounded.PersonAdd,
            accessibilityLabel = "$actionText: $displayName",
        )
    }
}

/** An account person's avatar in a Circle row: the photo the faces know for them, otherwise the
 *  account's photo URL. */
@Composable
private fun AccountAvatar(faces: OnePadelFaces, id: PersonID, name: String, photoUrl: String?) {
    // The faces' own photo source wins, and the account's URL is used only when faces returns null
    // for this id.
    val photo = rememberPhoto(faces.photoSource(id) ?: photoUrl)
    // The row handles taps, so the avatar does not open the person itself.
    CompositionLocalProvider(LocalOnePadelOpenPerson provides null) {
        // The face is built from the name and id, then copied with the loaded photo in place of
        // its own.
        OnePadelAvatar(faces.face(name, id).copy(photo = photo), size = CircleAvatarSizes.row)
    }
}

/**
 * The empty state for someone with no people yet, with a button to go and find friends.
 */
@Composable
private fun FriendsEmpty(onFindFriends: () -> Unit) {
    Column(
        modifier = Modifier.testTag("circle.empty"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OnePadelEmptyState(
            title = stringResource(R.string.friends_empty_title),
            message = stringResource(R.string.friends_empty_message),
            icon = Icons.Rounded.Groups,
        )
        FindFriendsButton(onFindFriends)
    }
}

/**
 * The same tagged button is used both in the empty state and in the no-results notice.
 */
@Composable
private fun FindFriendsButton(onClick: () -> Unit) {
    OnePadelSecondaryButton(
        text = stringResource(R.string.circle_friends_find),
        onClick = onClick,
        leadingIcon = Icons.Rounded.PersonAdd,
        modifier = Modifier.testTag("circle.findFriends"),
    )
}

/**
 * Small muted text below a section, pushed 4dp away from the rows above it.
 */
@Composable
private fun FootNote(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = OnePadelTheme.colors.details.metadata,
    )
}

/**
 * A one-message notice dialog. The caller decides when to show it and clears it through onDismiss.
 */
@Composable
fun FriendsRateLimitedNotice(onDismiss: () -> Unit) {
    OnePadelNoticeDialog(message = stringResource(R.string.friends_rate_limited), onDismiss = onDismiss)
}
