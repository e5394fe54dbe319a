/*
 * Compose UI for a convocatoria's priority group: a settings card with an on/off switch, and a
 * bottom sheet that edits who is in the group. The card keeps one piece of local state, the value
 * requested by a save still in flight, and shows it in place of `isOn` until the save's callback
 * clears it. The sheet loads the people once, runs a debounced account search whenever the trimmed
 * query changes, and sends each toggle or add through the suspend `setMember`. It tracks in-flight
 * ids in a shared `saving` set. Each accepted result rebuilds the list through `changed`, which
 * also reports the new count to the caller.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.components.rememberOnePadelFace
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.RemoteSeriesPriorityPerson
import com.tellarex.core.friends.OnePadelFriends
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaPriorityGroup
import com.tellarex.engine.PersonID
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The priority-group setting: an on/off switch, and once on, a row that opens the
 * group editor and shows the group's size, plus a note on when the public opening starts.
 *
 * Switching it on needs an opening (`hasOpening`); without one the switch stays off,
 * is disabled, and the footer says an opening is needed first.
 */
@Composable
fun ConvocatoriaPrioritySection(
    isOn: Boolean,
    hasOpening: Boolean,
    publicOpensAt: Instant?,
    groupCount: Int?,
    texts: ConvocatoriaTexts,
    now: Instant,
    /** Saves the new on/off value and calls back once the request is done. */
    save: (Boolean, (Boolean) -> Unit) -> Unit,
    onShowGroup: () -> Unit
) {
    val colors = OnePadelTheme.colors
    // Null when no save is in flight, otherwise the value just requested. The save callback clears
    // it without reading its Boolean, so once it clears the switch shows whatever `isOn` the
    // caller then passes, whether or not the save succeeded.
    var pending by remember { mutableStateOf<Boolean?>(null) }
    // While a save is pending the switch shows the requested value.
    val showing = pending ?: isOn
    // Not editable while a save is pending, nor while off without an opening.
    val editable =
        if (pending != null) {
            false
        } else if (!hasOpening && !showing) {
            // For example, with no opening but `isOn` true, this branch is skipped and the switch
            // stays editable, so an owner can still turn the group off.
            false
        } else {
            true
        }
    // The needs-opening text appears only when there is no opening and the switch shows off; a
    // group that is on without an opening keeps the normal footer.
    val footer =
        if (hasOpening || showing) R.string.convocatoria_priority_footer
        else R.string.convocatoria_priority_needs_opening

    // Tapping the row sets `pending` before calling `save`, so the switch flips at once. Because
    // `editable` is false while `pending` is set, a second tap cannot start another save until the
    // callback clears it.
    Column(
        Modifier.fillMaxWidth()
            .background(colors.surfaces.grouped, OnePadelLayout.cardShape)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole row carries the switch role so tests and accessibility reach one node.
        Row(
            Modifier.fillMaxWidth()
                .semantics(mergeDescendants = true) { this.toggleableState = ToggleableState(showing) }
                .clickable(
                    enabled = editable,
                    role = Role.Switch
                ) { pending = !showing; save(!showing) { pending = null } }
                .testTag("convocatoria.priority")
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Weight 1f gives the texts all the width the switch leaves, which keeps the switch at
            // the trailing edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(R.string.convocatoria_priority_title),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.content.primary
                )
                Text(
                    stringResource(footer),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.content.secondary
                )
            }
            // `onCheckedChange = null` leaves user input to the row's clickable.
            Switch(
                checked = showing,
                onCheckedChange = null,
                enabled = editable,
                colors = onePadelSwitchColors()
            )
        }
        // The group row and opening note follow the shown value, so they appear as soon as an
        // on-save starts and disappear as soon as an off-save starts.
        if (showing) {
            OnePadelDivider()
            // Only opens the editor through `onShowGroup`; this section never changes the group
            // itself. The minimum height keeps the row a full touch target.
            Row(
                Modifier.fillMaxWidth()
                    .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                    .clickable(role = Role.Button, onClick = onShowGroup)
                    .testTag("convocatoria.priority.group"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(Icons.Rounded.Groups, null, tint = colors.details.icon)
                Text(
                    stringResource(R.string.convocatoria_priority_group),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.content.primary,
                    modifier = Modifier.weight(1f)
                )
                // The group's size, shown once it is known.
                groupCount?.let { n ->
                    val size =
                        if (n == 0) stringResource(R.string.convocatoria_priority_group_none)
                        else pluralStringResource(R.plurals.convocatoria_priority_group_count, n, n)
                    // A null `groupCount` shows no size at all. Zero uses the separate none text;
                    // any other n is both the plural quantity and the format argument, so 3 picks
                    // the plural form and prints 3.
                    Text(
                        size,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.content.secondary
                    )
                }
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = colors.details.icon)
            }
            // When the public opening starts.
            if (publicOpensAt != null) {
                OnePadelDivider()
                // `openingDetailParts` returns two strings, the relative moment and the calendar
                // part, and both fill the format string below.
                val (when_, calendar) = texts.openingDetailParts(publicOpensAt, now)
                // The first part is lowercased so it reads mid-sentence, for example "Tomorrow"
                // becomes "tomorrow". Locale.ROOT keeps the result the same whatever the device
                // language is.
                val whenLine = when_.replaceFirstChar { it.lowercase(Locale.ROOT) }
                // Information only: this row has no click handler, just a test tag.
                Row(
                    Modifier.fillMaxWidth()
                        .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                        .testTag("convocatoria.priority.publicOpens"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        Icons.Rounded.Schedule, null,
                        tint = colors.details.icon, modifier = Modifier.size(20.dp)
                    )
                    Text(
                        stringResource(
                            R.string.convocatoria_priority_public_opens,
                            whenLine, calendar
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.content.secondary
                    )
                }
            }
        }
    }
}

/**
 * The priority-group editor sheet: loads the group, searches the group and known
 * accounts, and lets the owner toggle members or add accounts. Each change goes
 * through `setMember`, and the new member count is reported through `onCountChange`.
 */
@Composable
fun ConvocatoriaPriorityGroupSheet(
    load: suspend () -> ConvocatoriaDetailStore.PriorityPeople,
    setMember: suspend (PersonID, Boolean) -> Boolean?,
    search: suspend (String) -> List<OnePadelKnownAccount>,
    texts: ConvocatoriaTexts,
    onCountChange: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = OnePadelTheme.colors
    // The scope belongs to this composition, so toggles and adds launched from it are cancelled
    // when the sheet leaves the screen.
    val scope = rememberCoroutineScope()
    // null = loading; `failure` is set when the load failed.
    var people by remember { mutableStateOf<List<RemoteSeriesPriorityPerson>?>(null) }
    // Set only by a failed load; in that case `people` stays null, which the body's last branches
    // use to tell failure from loading.
    var failure by remember { mutableStateOf<String?>(null) }
    // Ids with a `setMember` call in flight. Members are keyed by `personId` and accounts by
    // `personId.rawValue`, and the same strings are checked to block repeat taps and to show row
    // spinners.
    var saving by remember { mutableStateOf(setOf<String>()) }
    var query by remember { mutableStateOf("") }
    var accounts by remember { mutableStateOf<List<OnePadelKnownAccount>>(emptyList()) }
    // Lets the body tell "still searching" from "searched and found nothing" when the result is
    // empty.
    var isSearching by remember { mutableStateOf(false) }

    // The one place that replaces the list after a change, so the count the caller gets always
    // matches what the sheet shows.
    fun changed(list: List<RemoteSeriesPriorityPerson>) {
        people = list
        onCountChange(ConvocatoriaPriorityGroup.memberCount(list))
    }

    /** Flips one person's membership; the server's answer decides the new mark. */
    fun toggle(person: RemoteSeriesPriorityPerson) {
        // A person with no `person` id cannot be sent to `setMember`, so the tap is ignored.
        val personId = person.person ?: return
        // Ignores a tap while the same person already has a request in flight.
        if (person.personId in saving) return
        scope.launch {
            saving = saving + person.personId
            val outcome = setMember(personId, !person.isMember)
            saving = saving - person.personId
            // Reads `people` again after the suspend call instead of using a value captured
            // earlier, so changes made during the wait are kept. If the list is still null,
            // nothing is applied.
            val current = people
            // A null outcome leaves the mark as it was. Otherwise the returned Boolean becomes the
            // member's new state, even if it differs from the one requested.
            if (outcome != null && current != null) {
                changed(ConvocatoriaPriorityGroup.marked(current, person.personId, outcome))
            }
        }
    }

    /** Adds an account picked from the search, then clears the query. */
    fun add(account: OnePadelKnownAccount) {
        // Uses the raw id string so the entry matches the key the account row checks in `saving`.
        val id = account.personId.rawValue
        if (id in saving) return
        scope.launch {
            saving = saving + id
            val ok = setMember(account.personId, true)
            saving = saving - id
            // Only an explicit true adds the account; false or null leaves both the list and the
            // query as they were.
            if (ok == true) {
                // `orEmpty` lets an add go through even if the group list has not loaded yet, in
                // which case the list starts with just this account.
                changed(ConvocatoriaPriorityGroup.added(people.orEmpty(), account))
                // Clearing the query returns the body to the full list and restarts the search
                // effect with empty text, which empties `accounts`.
                query = ""
            }
        }
    }

    // Keyed on Unit, so it runs once each time the sheet enters composition. A Loaded result also
    // reports the initial count, since `changed` is not used here.
    LaunchedEffect(Unit) {
        when (val result = load()) {
            is ConvocatoriaDetailStore.PriorityPeople.Loaded -> {
                people = result.people
                onCountChange(ConvocatoriaPriorityGroup.memberCount(result.people))
            }
            is ConvocatoriaDetailStore.PriorityPeople.Failed ->
                failure = texts.error(result.error)
        }
    }

    // Debounced account search on the trimmed query.
    val trimmed = query.trim()
    // A new trimmed value cancels the previous run. If someone types two characters within 300 ms,
    // the first wait is cancelled and only the later text is searched. Trailing spaces don't
    // change the key, so they start no new search.
    LaunchedEffect(trimmed) {
        // Old results are dropped first, so text that is too short, or a search still waiting,
        // never shows results for an older query.
        accounts = emptyList()
        if (trimmed.length < OnePadelFriends.MINIMUM_SEARCH_LENGTH) return@LaunchedEffect
        delay(300)
        isSearching = true
        accounts = search(trimmed)
        isSearching = false
    }

    OnePadelSheet(
        onDismiss = onDismiss,
        modifier = Modifier.testTag("convocatoria.priority.groupSheet")
    ) {
        // `imePadding` lifts the content above the on-screen keyboard while the search field has
        // focus.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.fillMaxWidth().imePadding()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = OnePadelLayout.pageMargin, end = 8.dp)
            ) {
                Text(
                    stringResource(R.string.convocatoria_priority_group),
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.headers.title,
                    modifier = Modifier.weight(1f).semantics { heading() }
                )
                // Done only dismisses; each toggle or add was already sent when it was tapped.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("convocatoria.priority.group.done")
                ) {
                    Text(
                        stringResource(R.string.common_done),
                        color = colors.content.link
                    )
                }
            }
            // `weight(1f, fill = false)` lets this part shrink to its content but scroll, instead
            // of pushing the header off a short sheet.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = OnePadelLayout.pageMargin)
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp)
            ) {
                FieldBox {
                    Icon(
                        Icons.Rounded.Search, null,
                        tint = colors.details.icon, modifier = Modifier.size(20.dp)
                    )
                    val prompt = stringResource(R.string.convocatoria_priority_search_prompt)
                    PlainField(
                        query, { query = it }, prompt, prompt,
                        "convocatoria.priority.search", Modifier.weight(1f),
                        capitalization = KeyboardCapitalization.Words
                    )
                    // The clear button appears only while there is text and resets the query to
                    // empty.
                    if (query.isNotEmpty()) {
                        IconButton(onClick = { query = "" }) {
                            Icon(
                                Icons.Rounded.Cancel,
                                contentDescription = stringResource(R.string.convocatoria_invite_search_clear),
                                tint = colors.details.icon
                            )
                        }
                    }
                }
                // A local copy of `people` so the branches below can check it for null once and
                // then use it as a list.
                val loaded = people
                // Branch order matters: any query text wins over loading, failure and the full
                // list. The raw query, not the trimmed one, is passed to the search.
                when {
                    query.isNotEmpty() -> when (val found = ConvocatoriaPriorityGroup.search(
                        query, loaded.orEmpty(), accounts, isSearching
                    )) {
                        // The query is below the search length, so the sheet shows a hint instead
                        // of results.
                        ConvocatoriaPriorityGroup.Search.TooShort ->
                            Note(stringResource(R.string.convocatoria_priority_search_hint))
                        is ConvocatoriaPriorityGroup.Search.Empty ->
                            if (found.isSearching) Spinner()
                            else Note(stringResource(R.string.convocatoria_priority_no_results))
                        is ConvocatoriaPriorityGroup.Search.Found -> Column {
                            // Matching group members are listed first and keep their toggle,
                            // followed by the found accounts, each with an add button.
                            for (person in found.listed) PersonRow(
                                person, person.personId in saving
                            ) { toggle(person) }
                            for (account in found.accounts) AccountRow(
                                account, account.personId.rawValue in saving
                            ) { add(account) }
                        }
                    }
                    // Loaded but with no one in it, so the empty-group note replaces the list.
                    loaded != null && loaded.isEmpty() ->
                        Note(stringResource(R.string.convocatoria_priority_group_empty))
                    loaded != null -> {
                        Column {
                            for (person in loaded) PersonRow(
                                person, person.personId in saving
                            ) { toggle(person) }
                        }
                        Text(
                            stringResource(R.string.convocatoria_priority_group_footer),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.content.secondary
                        )
                    }
                    // Reached only while `people` is null, so the error text shows only when
                    // loading failed; otherwise the spinner below covers the time until the load
                    // ends.
                    failure != null -> Note(failure.orEmpty())
                    else -> Spinner()
                }
            }
        }
    }
}

@Composable
private fun Note(text: String) {
    val colors = OnePadelTheme.colors
    Text(text, style = MaterialTheme.typography.bodyMedium, color = colors.content.secondary)
}

@Composable
private fun Spinner() {
    val colors = OnePadelTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp), color = colors.details.icon, strokeWidth = 2.dp
        )
    }
}

/** A group member: avatar, name, and the membership mark. The whole row toggles;
 * while its request is in flight the mark becomes a spinner. */
@Composable
private fun PersonRow(
    person: RemoteSeriesPriorityPerson,
    isSaving: Boolean,
    onToggle: () -> Unit
) {
    val colors = OnePadelTheme.colors
    // The whole row is one checkbox-role click target whose selected state mirrors `isMember`. It
    // is disabled while saving, so a tap mid-request does nothing.
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .clickable(
                enabled = !isSaving,
                role = Role.Checkbox,
                onClick = onToggle
            )
            .semantics(mergeDescendants = true) { selected = person.isMember }
            .testTag("convocatoria.priority.person.${person.personId.lowercase()}")
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The avatar's face comes from the display name and the optional `person` id.
        val face = rememberOnePadelFace(person.displayName, person.person)
        OnePadelAvatar(face, size = 32.dp)
        Text(
            person.displayName,
            style = MaterialTheme.typography.bodyLarge,
            color = colors.content.primary,
            maxLines = 2,
            modifier = Modifier.weight(1f)
        )
        // The spinner takes the mark's place, so the old membership state is hidden until the
        // request returns.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp), color = colors.details.icon, strokeWidth = 2.dp
            )
        } else Icon(
            if (person.isMember) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
            contentDescription = null,
            tint = if (person.isMember) colors.actions.selection else colors.details.icon
        )
    }
}

/** An account from the search: avatar, name, and an add button; a spinner while
 * its request is in flight. */
@Composable
private fun AccountRow(
    account: OnePadelKnownAccount,
    isSaving: Boolean,
    onAdd: () -> Unit
) {
    val colors = OnePadelTheme.colors
    // Unlike the member row, this row has no click handler; only the add button below starts an
    // add.
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        val face = rememberOnePadelFace(account.displayName, account.personId)
        OnePadelAvatar(face, size = 32.dp)
        Text(
            account.displayName,
            style = MaterialTheme.typography.bodyLarge,
            color = colors.content.primary,
            maxLines = 2,
            modifier = Modifier.weight(1f)
        )
        // The add button gives way to a spinner while this account's id is in `saving`.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp), color = colors.details.icon, strokeWidth = 2.dp
            )
        } else OnePadelLinkButton(
            stringResource(R.string.convocatoria_priority_add),
            onClick = onAdd,
            icon = Icons.Rounded.PersonAdd,
            modifier = Modifier.testTag(
                "convocatoria.priority.add.${account.personId.rawValue.lowercase()}"
            )
        )
    }
}
