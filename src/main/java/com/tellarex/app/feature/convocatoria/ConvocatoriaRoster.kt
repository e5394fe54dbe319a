/*
 * Draws the occurrence roster as numbered rows, followed by an inline row for adding a player by
 * hand. ConvocatoriaRosterSection lays out a header, one RosterRow per entry, a footer supplied by
 * the caller and an optional note that the roster is full. Each row reports a removal request
 * upward: manual entries go straight to the caller's onRemove, while other entries first pass
 * through a confirmation dialog. ConvocatoriaRosterAddRow switches between a collapsed tap target
 * and an editing row that keeps a draft name and an optionally matched person. Validation,
 * suggestions and saving are left to the caller's lambdas, so these composables hold only UI
 * state.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.NorthWest
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLandscapeKey
import com.tellarex.app.ui.components.OnePadelPlayerLabel
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.components.rememberOnePadelFace
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OnePadelRosterName
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.series.ConvocatoriaError
import com.tellarex.core.series.ConvocatoriaPerson
import com.tellarex.core.series.ConvocatoriaRoster

/** The numbered roster. Each removable row's overflow menu offers removal; removing a manual entry
 *  skips the confirmation dialog. */
@Composable
fun ConvocatoriaRosterSection(
    roster: List<RemoteOccurrenceRosterEntry>,
    isLoading: Boolean,
    canEdit: Boolean,
    isFull: Boolean,
    /** Entry ids whose removal is in flight — those rows show a spinner and ignore taps. */
    removingIds: Set<String>,
    texts: ConvocatoriaTexts,
    onRemove: (RemoteOccurrenceRosterEntry) -> Unit,
    /** The caller's own reservation id, if any; passed to [ConvocatoriaRoster.canRemove]. */
    ownRegistrationId: String? = null,
    /** Content drawn below the rows, above the full-roster line. */
    footer: @Composable () -> Unit,
) {
    val semantic = OnePadelTheme.colors
    // The entry awaiting removal confirmation, if any.
    var pendingRemoval by remember { mutableStateOf<RemoteOccurrenceRosterEntry?>(null) }
    // The dialog is composed whenever an entry is pending, and its title embeds that entry's
    // display name. Confirming forwards the entry to the caller, and dismissing clears the pending
    // value. Because the value is held with plain remember rather than rememberSaveable, a pending
    // confirmation does not survive recreation of the composition.
    pendingRemoval?.let { entry ->
        OnePadelConfirmDialog(
            title = texts.string(R.string.convocatoria_roster_remove_question, entry.displayName),
            confirmLabel = texts.string(R.string.convocatoria_roster_remove_confirm),
            onConfirm = { onRemove(entry) },
            onDismiss = { pendingRemoval = null },
            confirmColor = semantic.states.destructive,
            testTag = "convocatoria.roster.remove.confirm",
        )
    }

    // The test tag covers the whole section, including the header, the rows, the footer and the
    // full-roster note.
    Column(modifier = Modifier.testTag("convocatoria.roster")) {
        OnePadelSectionHeader(
            title = texts.string(R.string.convocatoria_roster_title),
            modifier = Modifier.padding(bottom = 4.dp),
        )

        // There are three cases when the roster is empty. While loading, the loading text is
        // shown. When loaded for a non-editor, the empty text is shown. When loaded for an editor,
        // nothing is shown, presumably because the footer supplies the add row.
        if (roster.isEmpty()) {
            // An editor with a loaded, empty roster sees no placeholder line.
            if (isLoading || !canEdit) {
                // Loading takes precedence over empty: with isLoading = true and canEdit = true,
                // the loading string appears even though the roster is empty.
                Text(
                    text = texts.string(
                        if (isLoading) R.string.convocatoria_loading
                        else R.string.convocatoria_roster_empty,
                    ),
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = semantic.content.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // The zero-based index is passed down, and each row shows it as index + 1.
            // ConvocatoriaRoster.canRemove decides whether a row is removable, and membership in
            // removingIds decides whether it shows the in-flight state. The lambda routes
            // removals: a manual entry reaches onRemove at once, while any other entry sets
            // pendingRemoval, which brings up the dialog above on the next recomposition.
            roster.forEachIndexed { index, entry ->
                RosterRow(
                    entry = entry,
                    index = index,
                    removable = ConvocatoriaRoster.canRemove(entry, canEdit, ownRegistrationId),
                    removing = entry.id in removingIds,
                    texts = texts,
                    onRemove = { target ->
                        // Manual entries are removed without confirmation.
                        if (target.isManual) onRemove(target) else pendingRemoval = target
                    },
                )
                // A divider follows every row, including the last one, so the footer always sits
                // below a divider.
                OnePadelDivider()
            }
        }

        // The footer is drawn in every case, including while loading and when the roster is empty.
        footer()

        // The full-roster note is shown only to editors; a viewer never sees it, even when isFull
        // is true.
        if (canEdit && isFull) {
            // The icon aligns with the top of the label's first line.
            Row(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .testTag("convocatoria.roster.full"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon has no content description, so accessibility services read only the
                // text next to it.
                Icon(
                    Icons.Rounded.Groups,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = semantic.details.metadata,
                )
                Text(
                    text = texts.string(R.string.convocatoria_roster_full),
                    color = semantic.details.metadata,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Renders one roster entry as a rank, a face label and an optional hand-added marker, with either
 * a spinner or an overflow menu at the end. The row keeps its menu state locally. A long press and
 * the overflow button both open the same dropdown, which is anchored to the button. While a
 * removal is in flight, the spinner replaces the button and the long press is disabled, so a
 * second removal cannot be started from this row.
 */
@Composable
private fun RosterRow(
    entry: RemoteOccurrenceRosterEntry,
    index: Int,
    removable: Boolean,
    removing: Boolean,
    texts: ConvocatoriaTexts,
    onRemove: (RemoteOccurrenceRosterEntry) -> Unit,
) {
    val semantic = OnePadelTheme.colors
    var menuOpen by remember { mutableStateOf(false) }

    // The minimum height of 50 dp matches the add row, so both kinds of row line up. The alpha of
    // 0.65 dims the row while its removal is in flight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 50.dp)
            .alpha(if (removing) 0.65f else 1f)
            // a long press opens the row's menu; a plain tap does nothing
            .combinedClickable(
                enabled = removable && !removing,
                onClick = {},
                onLongClick = { menuOpen = true },
            )
            .testTag("convocatoria.roster.row.$index")
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rank, avatar and name are read as one unit.
        Row(
            modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The rank is one-based, so index 0 shows "1". The fixed width of 24 dp keeps the
            // avatars aligned across ranks.
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.width(24.dp),
                color = semantic.details.metadata,
                // tabular figures keep every rank the same width
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold).tabular(),
            )
            val face = rememberOnePadelFace(entry.displayName, entry.person)
            // Copying the property into a local value lets the compiler smart-cast it to non-null
            // inside the branch below.
            val manualEntryUuid = entry.manualEntryUuid
            // A manual entry with no person, no landscape and no hidden face gets a landscape keyed by its
            // manual-entry id.
            val resolvedFace = if (manualEntryUuid != null && entry.person == null
                && face.landscapeKey == null && !face.isHidden
            ) {
                // Only the landscape key changes; every other property of the face is kept from
                // the original face.
                face.copy(landscapeKey = OnePadelLandscapeKey.forId(manualEntryUuid))
            } else face
            // The isManualWithoutAccount flag is applied on both branches, overriding whatever
            // rememberOnePadelFace produced.
            OnePadelPlayerLabel(
                face = resolvedFace.copy(
                    isManualWithoutAccount = entry.isManualWithoutAccount,
                ),
                diameter = 30.dp,
            )
            // The pencil appears only on manual entries that are not flagged
            // isManualWithoutAccount. Entries with that flag are marked through the label's face
            // instead.
            if (entry.isManual && !entry.isManualWithoutAccount) {
                // Marks entries that were added by hand.
                Icon(
                    Icons.Rounded.Edit,
                    contentDescription = texts.string(R.string.convocatoria_added_by_hand),
                    modifier = Modifier
                        .size(16.dp)
                        .testTag("convocatoria.roster.manual.$index"),
                    tint = semantic.details.icon,
                )
            }
        }

        // While removing, the spinner takes the place of the menu button. The DropdownMenu is
        // therefore not composed, even if menuOpen was already true.
        if (removing) {
            CircularProgressIndicator(
                modifier = Modifier.padding(12.dp).size(20.dp),
                color = semantic.details.icon,
                strokeWidth = 2.dp,
            )
        } else if (removable) {
            // The Box gives the DropdownMenu an anchor, so it opens at the overflow button.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.testTag("convocatoria.roster.more.$index"),
                ) {
                    // The description includes the entry's name, so a screen reader can tell one
                    // row's options button from another's.
                    Icon(
                        imageVector = Icons.Rounded.MoreHoriz,
                        contentDescription = texts.string(R.string.convocatoria_roster_options, entry.displayName),
                        tint = semantic.details.icon,
                    )
                }
                // Tapping outside the menu or pressing back closes it without removing anything.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The menu is closed before the entry is forwarded. The section's router then
                    // decides whether a confirmation is needed.
                    DropdownMenuItem(
                        text = { Text(texts.string(R.string.convocatoria_roster_remove)) },
                        onClick = {
                            menuOpen = false
                            onRemove(entry)
                        },
                        leadingIcon = { Icon(Icons.Rounded.Close, contentDescription = null) },
                    )
                }
            }
        }
    }
}

/** The row for adding a player by hand: a name field that suggests matching people as the name is
 *  typed. */
@Composable
fun ConvocatoriaRosterAddRow(
    /** The number shown in front of the row. */
    nextNumber: Int,
    /** Disables the add row, and closes an open draft whose name is still empty. */
    isFull: Boolean,
    isSaving: Boolean,
    error: ConvocatoriaError?,
    texts: ConvocatoriaTexts,
    /** The problem to show under the field for the current name, if any. */
    preview: (String) -> OccurrenceManualEntryRule?,
    canSave: (String) -> Boolean,
    suggestions: (String) -> List<ConvocatoriaPerson>,
    onClearError: () -> Unit,
    onAdd: (name: String, person: ConvocatoriaPerson?, onSaved: () -> Unit) -> Unit,
) {
    val semantic = OnePadelTheme.colors
    // The draft survives configuration changes; the matched person does not.
    var editing by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    // After recreation the name survives but the link to the person is lost, so a save at that
    // point passes a null person to onAdd.
    var matched by remember { mutableStateOf<ConvocatoriaPerson?>(null) }
    // The same requester focuses the field when editing starts and again after a suggestion is
    // picked.
    val requester = remember { FocusRequester() }
    // Whether the name field held focus, so only a real loss of focus dismisses the row.
    var wasFocused by remember { mutableStateOf(false) }

    // Resets the draft, clears any backend error and collapses the row. The cancel button, a blank
    // save, a loss of focus and a full roster all call it.
    fun close() {
        name = ""
        matched = null
        onClearError()
        editing = false
    }

    // This effect runs after composition, when the field and its focusRequester modifier are
    // attached, so requestFocus has a target. It is declared before the early return, so it stays
    // in the composition in both modes.
    LaunchedEffect(editing) {
        if (editing) requester.requestFocus()
    }

    // Once the roster fills up, an open but empty draft closes.
    LaunchedEffect(isFull) {
        // Suppose isFull turns true while editing: with name "" the row closes, but with "Ana"
        // typed the draft stays open. The effect reacts only when isFull changes, not when the
        // name is emptied later.
        if (isFull && editing && name.isEmpty()) {
            close()
        }
    }

    // In collapsed mode the whole slot acts as the button. Nothing below the early return is
    // composed in this mode.
    if (!editing) {
        // The whole slot is the button, with a dashed ring in place of an avatar.
        val label = texts.string(R.string.convocatoria_manual_add)
        // The label and hint are joined into one description, "label. hint", because the row shows
        // no text of its own apart from the number.
        val hint = texts.string(R.string.convocatoria_manual_add_hint)
        // When the roster is full, the row is dimmed to 45% and disabled. A tap clears any stale
        // error, then sets editing, which triggers the focus effect.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 50.dp)
                .alpha(if (isFull) 0.45f else 1f)
                .clickable(
                    enabled = !isFull,
                    onClick = {
                        onClearError()
                        editing = true
                    },
                )
                .semantics { contentDescription = "$label. $hint" }
                .testTag("convocatoria.roster.add")
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number is drawn at reduced alpha so the collapsed slot reads as inactive next to
            // the real rows.
            Text(
                text = nextNumber.toString(),
                modifier = Modifier.width(24.dp),
                color = semantic.details.metadata.copy(alpha = 0.45f),
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold).tabular(),
            )
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                // The radius (minDimension - stroke) / 2 keeps the whole stroke inside the canvas.
                // For a 30 dp canvas with a 1.5 dp stroke the radius is 14.25 dp, so the outer
                // edge of the stroke lands at 15 dp. The dashes are 3 dp on and 3 dp off.
                Canvas(Modifier.size(30.dp)) {
                    val stroke = 1.5.dp.toPx()
                    drawCircle(
                        color = semantic.content.link.copy(alpha = 0.65f),
                        radius = (size.minDimension - stroke) / 2f,
                        style = Stroke(
                            width = stroke,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                            ),
                        ),
                    )
                }
                // The plus icon is centred over the dashed ring by the Box's Center alignment.
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = semantic.content.link,
                )
            }
        }
        // Returning here means save and the editing UI exist only in editing mode.
        return
    }

    /** A blank name dismisses the row; otherwise the name is added if [canSave] allows it, and the
     *  draft is cleared once saved. */
    fun save() {
        // A name made only of whitespace, such as "   ", discards the draft and collapses the row
        // rather than saving.
        if (name.isBlank()) return close()
        // When canSave rejects the name, nothing happens and the draft stays. The save button is
        // disabled in the same case, so this check matters for the keyboard's Done action.
        if (!canSave(name)) return
        // The name is passed exactly as typed, and the person may be null. The saved callback
        // clears the name and the person but leaves editing true, so the row stays open for the
        // next entry.
        onAdd(name, matched) {
            name = ""
            matched = null
        }
    }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 50.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Here the number is drawn at full strength, unlike the dimmed number in collapsed
            // mode.
            Text(
                text = nextNumber.toString(),
                modifier = Modifier.width(24.dp),
                color = semantic.details.metadata,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold).tabular(),
            )

            // A matched person shows their avatar, a plain name the neutral placeholder.
            matched?.let { person ->
                OnePadelAvatar(face = rememberOnePadelFace(person.name, person.id), size = 30.dp)
            } ?: Box(
                modifier = Modifier
                    .size(30.dp)
                    .border(1.dp, semantic.details.separator, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.PersonOutline,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = semantic.details.icon,
                )
            }

            // Every keystroke clears the backend error. The link to a person is dropped only when
            // the roster-name keys differ, so an edit that leaves the key unchanged keeps the
            // link.
            PlainField(
                value = name,
                onValueChange = {
                    name = it
                    onClearError()
                    // Typing past a matched person's name unlinks them.
                    matched?.let { person ->
                        if (OnePadelRosterName.key(person.name) != OnePadelRosterName.key(it)) matched = null
                    }
                },
                placeholder = texts.string(R.string.convocatoria_manual_placeholder),
                label = texts.string(R.string.convocatoria_manual_placeholder),
                testTag = "manualEntry.name",
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(requester)
                    // Losing focus with nothing typed dismisses the row
                    .onFocusChanged {
                        // onFocusChanged also reports the field's initial unfocused state. Without
                        // the wasFocused guard, that first callback would close the row as soon as
                        // it opened. A blank name is not dismissed while a save is in progress.
                        if (wasFocused && !it.isFocused && name.isBlank() && !isSaving) close()
                        wasFocused = it.isFocused
                    },
                capitalization = KeyboardCapitalization.Words,
                onDone = { save() },
            )

            // A spinner stands in for the save button while saving.
            if (isSaving) {
                // The spinner replaces only the save button; the cancel button stays available
                // during the save.
                CircularProgressIndicator(
                    modifier = Modifier.padding(12.dp).size(20.dp),
                    color = semantic.details.icon,
                    strokeWidth = 2.dp,
                )
            } else if (name.isNotBlank()) {
                // Enabled only when the name can be saved.
                val saveable = canSave(name)
                // The save button appears only once the name has non-blank text. When canSave is
                // false, the button is disabled and drawn in the neutral icon tint.
                IconButton(
                    onClick = { save() },
                    modifier = Modifier.testTag("manualEntry.save"),
                    enabled = saveable,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.CheckCircle,
                        contentDescription = texts.string(R.string.convocatoria_manual_save),
                        tint = if (saveable) semantic.content.link else semantic.details.icon,
                    )
                }
            }
            // The cancel button is always shown in editing mode, whether or not a save is in
            // progress.
            IconButton(onClick = { close() }, modifier = Modifier.testTag("manualEntry.cancel")) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = texts.string(R.string.common_cancel),
                    modifier = Modifier.size(18.dp),
                    tint = semantic.details.icon,
                )
            }
        }

        // A backend error takes precedence over the name's own problem.
        val problem = preview(name)
        // The start padding of 36 dp is the rank width of 24 dp plus the 12 dp spacing, so
        // messages line up under the avatar column. If both a backend error and a NAME_TAKEN
        // problem exist, only the error is shown, even though preview still runs.
        when {
            error != null -> OnePadelStatusLabel(
                text = texts.error(error),
                icon = Icons.Rounded.Warning,
                modifier = Modifier
                    .padding(start = 36.dp, bottom = 6.dp)
                    .testTag("manualEntry.error"),
                kind = OnePadelStatusKind.Error,
            )
            // NAME_TAKEN gets its own test tag; every other rule shares the generic one.
            problem != null -> ManualEntryProblem(
                problem = problem,
                texts = texts,
                testTag = if (problem == OccurrenceManualEntryRule.NAME_TAKEN) "manualEntry.nameTaken" else "manualEntry.problem",
                modifier = Modifier.padding(start = 36.dp, bottom = 6.dp),
            )
        }

        // Suggestions are offered until a person has been picked.
        if (matched == null) {
            // Picking a suggestion sets matched, which hides this list until the name is edited
            // away from that person.
            val hint = texts.string(R.string.convocatoria_manual_suggestion_hint)
            // The suggestions function is called on every recomposition with the current name,
            // including an empty one. The list index feeds each row's test tag.
            suggestions(name).forEachIndexed { index, person ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The name is set directly rather than through onValueChange, so the
                            // backend error is not cleared here. Because the two names then
                            // produce equal keys, the link holds until the text is changed.
                            matched = person
                            name = person.name
                            // keep the keyboard up
                            requester.requestFocus()
                        }
                        .semantics(mergeDescendants = true) { contentDescription = "${person.name}. $hint" }
                        .testTag("manualEntry.suggestion.$index")
                        .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                        // starts under the name being typed, past the avatar
                        .padding(start = 36.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label uses a 26 dp face, smaller than the 30 dp avatars in the roster
                    // rows, which keeps suggestions visually subordinate.
                    OnePadelPlayerLabel(
                        face = rememberOnePadelFace(person.name, person.id),
                        modifier = Modifier.weight(1f),
                        diameter = 26.dp,
                    )
                    // The arrow is decorative and has no description; the merged row description
                    // already carries the person's name and the hint.
                    Icon(
                        Icons.Rounded.NorthWest,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = semantic.details.icon,
                    )
                }
            }
        }
    }
}
