/*
 * Edits the setup roster and hands a checked copy to the organizer. An editable list of
 * PlayerInput rows is kept across configuration changes, and each recomposition derives from it
 * the filled rows and any blocking duplicate names. Every edit goes through update, which also
 * drops errors left from the last failed attempt. Focus moves through pendingFocus, which the
 * matching row takes and then resets. When the player continues, advance trims the filled rows,
 * resolves their people, numbers same-name accounts and validates them before calling goToConfig.
 * The bottom bar holds the suggestion accessory for the focused row, the warnings and the continue
 * button.
 */
package com.tellarex.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelNameConflictMark
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.FormatValidationError
import com.tellarex.engine.Player

/**
 * The Players step: the roster handed to the organizer. Names are entered row by row, with
 * suggestions for the focused row, an "add me" action for the viewer, and validation against the
 * selected format before moving on to the configuration.
 */
@Composable
fun PlayersStep(
    organizer: OrganizerSession,
    state: OrganizerState,
    people: SetupPeople,
    padding: PaddingValues,
) {
    // Read on every recomposition and shared by the row rules, the validation, the header text and
    // the layout choice.
    val format = state.formatDescriptor

    // The roster is saveable; it starts from the pending inputs, or from the pending names when
    // there are no inputs.
    var players by rememberSaveable(stateSaver = RosterEditing.saver) {
        // The initializer runs only when the roster is first created or restored, so later changes
        // to the pending state do not reset rows the user has already edited.
        val initialPlayers = state.pendingPlayerInputs.ifEmpty {
            state.pendingPlayerNames.map { PlayerInput(name = it) }
        }
        mutableStateOf(RosterEditing.initial(initialPlayers, format))
    }
    // Unlike the roster, errors use plain remember and are not saved, so they are lost on a
    // configuration change until the next advance.
    var errors by remember { mutableStateOf<List<FormatValidationError>>(emptyList()) }
    // Which row the keyboard accessory serves.
    var focusedRow by remember { mutableStateOf<Int?>(null) }
    // The row that should take focus next.
    var pendingFocus by remember { mutableStateOf<Int?>(null) }
    val focusManager = LocalFocusManager.current

    // Empty rows stay on screen as slots but are left out of the player count, the duplicate check
    // and validation.
    val filled = players.filter(RosterEditing::isFilled)
    // Duplicate names block advancing.
    val duplicates = RosterNames.blockingDuplicates(filled, people.isAccount)

    // Routing every edit through here means a validation message never outlives the roster it
    // described.
    fun update(next: List<PlayerInput>) {
        players = next
        errors = emptyList()
    }

    // Moves focus to the next row; after the last row the focus is cleared.
    fun focusAfter(index: Int, count: Int) {
        // With four rows, leaving row 2 sets pendingFocus to 3, while leaving row 3 clears focus
        // and so closes the keyboard.
        if (index < count - 1) {
            pendingFocus = index + 1
            return
        }
        focusManager.clearFocus()
    }

    /**
     * Trims the filled rows, resolves their people, validates them against the selected format
     * and hands them to the organizer.
     */
    fun advance() {
        // Focus is cleared before any check, so the keyboard closes even when advancing stops
        // here.
        focusManager.clearFocus()
        // Returns without setting errors, because the duplicate warning is already shown in the
        // bottom bar.
        if (duplicates.isNotEmpty()) return
        val toCreate = filled.map { row ->
            val typed = row.name.trim()
            // resolve receives the trimmed name and the row's current personID, which may be null
            // for a newly typed name.
            row.copy(name = typed, personID = people.resolve(typed, row.personID))
        }
        // Numbering runs after resolution, so it sees the final person ids and photo state.
        val numbered = RosterNames.numberHomonymAccounts(toCreate, people.hasPhoto)
        // Only filled rows are validated, with a 600-second round time.
        val validation = SetupFormats.validate(
            state.selectedFormat,
            numbered.map { Player(name = it.name, personID = it.personID, gender = it.gender, club = it.club) },
            timePerRoundSeconds = 600,
        )
        // On failure the roster is left untouched and the organizer is not called.
        if (validation.isNotEmpty()) {
            errors = validation
            return
        }
        errors = emptyList()
        // Remember the entered genders when the format needs them.
        if (format.requiresGender) people.rememberGenders(
            RosterEditing.gendersToRemember(numbered),
        )
        // The organizer receives the trimmed, resolved and numbered rows, not the raw players
        // state.
        organizer.goToConfig(numbered)
    }

    SetupStepLayout(
        padding = padding,
        bottomBar = {
            focusedRow?.let { row ->
                val target = players.getOrNull(row)
                // Suggestions appear only for a row that is not yet linked to a person. Ids
                // already on any row are excluded, as are the names typed on the other rows.
                val suggestions = if (target != null && target.personID == null) {
                    people.suggestions(
                        target.name.trim(),
                        players.mapNotNull { it.personID }.toSet(),
                        players.filterIndexed { index, _ -> index != row }
                            .map { it.name }
                            .toSet(),
                    )
                } else {
                    emptyList()
                }
                // After a pick, focus moves on using the size of the new list, since choose
                // returns a list whose length may differ from players.
                KeyboardAccessory(
                    rowIndex = row,
                    suggestions = suggestions,
                    onPick = { suggestion ->
                        val next = RosterEditing.choose(
                            players,
                            row,
                            suggestion,
                            format,
                            people.gender(suggestion.personId),
                        )
                        update(next)
                        focusAfter(row, next.size)
                    },
                    onDone = { focusManager.clearFocus() },
                )
            }

            if (duplicates.isNotEmpty()) {
                // The blocking names are joined with ", " into the warning text.
                OnePadelNameConflictMark(
                    text = stringResource(R.string.setup_duplicate_names, duplicates.joinToString(", ")),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("players.duplicateWarning"),
                )
            }
            if (errors.isNotEmpty()) {
                SetupNotice(
                    messages = errors.map { validationText(it) },
                    modifier = Modifier.testTag("players.error"),
                )
            }
            OnePadelPrimaryButton(
                text = stringResource(R.string.common_continue),
                onClick = ::advance,
                modifier = Modifier.testTag("players.continue"),
            )
        },
    ) {
        // Only filled rows count toward the format minimum.
        val fits = filled.size >= format.minimumPlayers
        // Once the roster fits the format, show the courts and the resting players; otherwise
        // the minimum number of players.
        val reply = if (fits) {
            val courts = SetupFormats.courts(format.id, filled.size, null)
            // Resting players are those left over after four per court; for example, 10 filled
            // players on 2 courts leaves 2 resting.
            courtsAndRest(filled.size, courts, filled.size - courts * 4)
        } else {
            stringResource(R.string.setup_min_players, format.minimumPlayers)
        }
        SetupStepHeader(SetupStep.Players, reply)

        @Composable
        fun row(index: Int) {
            // Renders nothing for an index outside the current roster.
            val player = players.getOrNull(index) ?: return
            // Requiring a non-null personID keeps an unlinked row from matching when there is no
            // viewer, since null would otherwise equal null.
            val isViewer = player.personID != null &&
                player.personID == people.viewer?.personId
            PlayerRow(
                index,
                player,
                format,
                isViewer,
                RosterEditing.canRemove(players, index),
                pendingFocus == index,
                { pendingFocus = null },
                { focused ->
                    if (focused) focusedRow = index else if (focusedRow == index) focusedRow = null
                },
                { update(RosterEditing.rename(players, index, it, people, format)) },
                { gender ->
                    val next = players.toMutableList()
                    // Gender and club edits replace only this row, copying the player captured in
                    // this composition.
                    next[index] = player.copy(gender = gender)
                    update(next)
                },
                { value ->
                    val next = players.toMutableList()
                    next[index] = player.copy(club = value)
                    update(next)
                },
                { update(RosterEditing.remove(players, index, format)) },
                { focusAfter(index, players.size) },
            )
        }

        // Fixed-pair formats group the rows into pair cards.
        if (format.hasFixedPairs) {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // Rounds up, so 5 rows give 3 pair cards and the last card holds only row 4.
                val pairCount = (players.size + 1) / 2
                for (pair in 0 until pairCount) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                OnePadelTheme.colors.surfaces.grouped,
                                OnePadelLayout.cardShape,
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        OnePadelOverline(
                            text = stringResource(R.string.setup_pair_label, pair + 1),
                            modifier = Modifier
                                .padding(bottom = 4.dp)
                                .testTag("players.pair.$pair"),
                        )
                        row(pair * 2)
                        val second = pair * 2 + 1
                        // The second row of a pair is drawn only when it exists, so an odd roster
                        // ends with a one-player card.
                        if (second < players.size) {
                            OnePadelDivider()
                            row(second)
                        }
                    }
                }
            }
        } else {
            Column {
                for (slot in players.indices) {
                    // Dividers go only between rows, never above the first.
                    if (slot > 0) OnePadelDivider()
                    row(slot)
                }
            }
        }

        // Lets the viewer add themselves to the roster.
        people.viewer?.let { viewer ->
            val claimed = RosterEditing.containsViewer(players, viewer)
            // Once the viewer is on the roster, the link shows a check and is disabled, so the
            // viewer cannot be added twice from here.
            AddMe(viewer, claimed) {
                update(RosterEditing.addSelf(players, viewer, format, people.gender(viewer.personId)))
                // Runs after the roster update, so people sees the request only once the viewer's
                // row is in place.
                people.onAddMe()
            }
        }
    }
}

@Composable
private fun AddMe(
    viewer: SetupViewer,
    isIn: Boolean,
    onAdd: () -> Unit,
) {
    val faces = rememberOnePadelFaces()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isLargeFont()) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnePadelLinkButton(
            stringResource(if (isIn) R.string.setup_you_are_in else R.string.setup_add_me),
            onClick = onAdd,
            modifier = Modifier.testTag("players.addMe"),
            enabled = !isIn,
            icon = if (isIn) Icons.Rounded.Check else null,
        ) {
            // The viewer's 26 dp avatar is passed to the link button as its trailing content.
            OnePadelPersonAvatar(faces, viewer.personId, viewer.name, 26.dp)
        }
    }
}

/** The keyboard accessory: suggestion pills for the focused row, next to a Done button. */
@Composable
private fun KeyboardAccessory(
    rowIndex: Int,
    suggestions: List<SetupSuggestion>,
    onPick: (SetupSuggestion) -> Unit,
    onDone: () -> Unit,
) {
    val t = OnePadelTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        LazyRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Pills are keyed by person id, so a pill keeps its item identity while the suggestion
            // list changes as the user types. SuggestionRow returns a content function that is
            // called with the item scope and the index.
            items(suggestions.size, key = { suggestions[it].personId.rawValue }) { i ->
                SuggestionRow(suggestions, t, onPick, rowIndex)(this, i)
            }
        }
        // Done sits outside the weighted LazyRow, so it stays visible however far the pills
        // scroll.
        OnePadelLinkButton(
            stringResource(R.string.common_done),
            onClick = onDone,
            modifier = Modifier.testTag("players.keyboardDone"),
        )
    }
}
