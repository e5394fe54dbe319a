/*
 * Builds one editable player row for the setup screen: a 1-based number, a name field, an optional
 * known-person icon and remove button, and, when the format descriptor asks for them, a gender
 * radio group and a club selector. The row keeps no player data itself; it reads PlayerInput and
 * reports each edit through its callbacks. Focus is driven by the caller: it sets requestFocus,
 * NameField moves focus and then calls onFocusHandled so the caller can clear the flag. Test tags
 * use the 0-based index, while visible numbers and accessibility descriptions use index + 1.
 */
package com.tellarex.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.components.OnePadelTextField
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.model.PlayerInput
import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.PlayerClub
import com.tellarex.engine.PlayerGender

/**
 * Una fila de jugador: el número, el nombre, el icono de persona ya conocida,
 * el botón de borrar y, según el formato, el sexo y el club.
 */
@Composable
internal fun PlayerRow(
    index: Int,
    input: PlayerInput,
    descriptor: FormatDescriptor,
    isViewer: Boolean,
    canRemove: Boolean,
    requestFocus: Boolean,
    onFocusHandled: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onName: (String) -> Unit,
    onGender: (PlayerGender) -> Unit,
    onClub: (PlayerClub?) -> Unit,
    onRemove: () -> Unit,
    onNext: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows index + 1, so index 0 is displayed as 1. The fixed 22dp width, end alignment
            // and tabular digits keep the numbers right-aligned, so the name fields line up
            // whether a row number has one or two digits.
            Text(
                text = "${index + 1}",
                color = colors.details.metadata,
                style = MaterialTheme.typography.bodySmall.tabular(),
                textAlign = TextAlign.End,
                modifier = Modifier.width(22.dp),
            )
            // weight(1f) lets the name field take all the width left over by the number, the icon
            // and the remove button.
            NameField(
                index = index,
                name = input.name,
                requestFocus = requestFocus,
                onFocusHandled = onFocusHandled,
                onFocusChange = onFocusChange,
                onName = onName,
                onNext = onNext,
                modifier = Modifier.weight(1f),
            )
            // The icon appears only for a player linked to a personID. isViewer picks both the
            // icon and its description, choosing between the "you are in" pair and the generic
            // known-person pair.
            if (input.personID != null) {
                Icon(
                    imageVector = if (isViewer) Icons.Rounded.AccountCircle else Icons.Rounded.HowToReg,
                    contentDescription = stringResource(
                        if (isViewer) R.string.setup_you_are_in else R.string.setup_known_person,
                    ),
                    tint = colors.headers.brand,
                )
            }
            // When canRemove is false the button is left out entirely rather than shown disabled.
            // Its tag uses the raw index (players.remove.0), while its description uses index + 1.
            if (canRemove) {
                IconButton(
                    onClick = onRemove,
                    modifier = Modifier.testTag("players.remove.$index"),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.RemoveCircleOutline,
                        contentDescription = stringResource(R.string.setup_remove_player, index + 1),
                        tint = colors.details.icon,
                    )
                }
            }
        }
        // The descriptor flags decide which extra sections appear. A format may ask for gender,
        // clubs, both or neither.
        if (descriptor.requiresGender) {
            GenderChoice(index = index, selection = input.gender, onSelect = onGender)
        }
        if (descriptor.requiresClubs) {
            val clubUnset = stringResource(R.string.setup_club_unset)
            // The number is appended to the hint, so index 2 is read as the optional-club text
            // followed by " 3". This tells rows apart for screen readers.
            val clubHint = stringResource(R.string.setup_club_optional) + " ${index + 1}"
            // null is the first option and is shown with the unset label, so choosing it sends
            // null to onClub and clears the club.
            OnePadelSegmentedRow(
                options = listOf<PlayerClub?>(null, PlayerClub.A, PlayerClub.B),
                selection = input.club,
                onSelect = onClub,
                label = { it?.displayName ?: clubUnset },
                testTag = "players.club.$index",
                modifier = Modifier.semantics { contentDescription = clubHint },
            )
        }
    }
}

/** Campo de nombre: pide el foco cuando requestFocus es cierto. */
@Composable
private fun NameField(
    index: Int,
    name: String,
    requestFocus: Boolean,
    onFocusHandled: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onName: (String) -> Unit,
    onNext: () -> Unit,
    modifier: Modifier,
) {
    // remember keeps the same FocusRequester across recompositions, so the one attached to the
    // field's modifier is the one the effect calls.
    val focusRequester = remember { FocusRequester() }
    // The effect restarts only when requestFocus changes value. If the caller never reset the flag
    // after onFocusHandled, a second request with the same true value would not run the effect
    // again.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            focusRequester.requestFocus()
            onFocusHandled()
        }
    }
    // When isLargeFont() returns true, the shorter label is used as the placeholder.
    val nameLabel = stringResource(
        if (isLargeFont()) R.string.setup_player_name_short
        else R.string.setup_player_name_placeholder,
    )
    // The description always uses the full placeholder text plus the 1-based number, whichever
    // placeholder is shown.
    val nameDescription = "${stringResource(R.string.setup_player_name_placeholder)} ${index + 1}"
    // onFocusChanged reports every focus gain and loss to the caller. The IME Next action calls
    // onNext, and the caller chooses where focus goes after that.
    OnePadelTextField(
        value = name,
        onValueChange = onName,
        placeholder = nameLabel,
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusChange(it.isFocused) }
            .semantics { contentDescription = nameDescription }
            .testTag("players.name.$index"),
        textModifier = Modifier.defaultMinSize(minHeight = OnePadelLayout.minTouchTarget),
        textColor = OnePadelTheme.colors.headers.title,
        keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Next,
            autoCorrectEnabled = false,
            capitalization = KeyboardCapitalization.Words,
        ),
        keyboardActions = KeyboardActions(onNext = { onNext() }),
    )
}

/** Elección de sexo: una opción de radio por cada valor de PlayerGender. */
@Composable
private fun GenderChoice(
    index: Int,
    selection: PlayerGender?,
    onSelect: (PlayerGender) -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Index 0 gives the gender label followed by " 1". Each option's description repeats this text
    // so a screen reader can tell which player it belongs to.
    val groupDescription = stringResource(R.string.setup_gender_label) + " ${index + 1}"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .testTag("players.gender.$index"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One option is drawn per PlayerGender entry, in declaration order. A null selection
        // leaves every option unselected.
        PlayerGender.entries.forEach { option ->
            val isSelected = selection == option
            // Only MALE gets the male string; any other entry gets the female string. The text
            // colour below follows the same two-way split.
            val optionLabel = stringResource(
                if (option == PlayerGender.MALE) R.string.setup_gender_male
                else R.string.setup_gender_female,
            )
            // The selected option gets a raised background and a thicker border in the selection
            // colour. Clipping before selectable keeps the touch ripple inside the control shape.
            // The RadioButton role inside the selectableGroup row lets accessibility services
            // treat the options as one radio group.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 40.dp)
                    .background(
                        color = if (isSelected) colors.surfaces.raised else colors.surfaces.grouped,
                        shape = OnePadelLayout.controlShape,
                    )
                    .border(
                        width = if (isSelected) 1.5.dp else 1.dp,
                        color = if (isSelected) colors.actions.selection else colors.details.separator,
                        shape = OnePadelLayout.controlShape,
                    )
                    .clip(OnePadelLayout.controlShape)
                    .selectable(
                        selected = isSelected,
                        role = Role.RadioButton,
                        onClick = { onSelect(option) },
                    )
                    .semantics { contentDescription = "$optionLabel, $groupDescription" }
                    .testTag("players.gender.$index.${option.rawValue}"),
                contentAlignment = Alignment.Center,
            ) {
                // clearAndSetSemantics with an empty block hides this text from accessibility, so
                // only the Box's combined description is read, without the display name a second
                // time.
                Text(
                    text = option.displayName,
                    color = if (option == PlayerGender.MALE) colors.gender.male else colors.gender.female,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.clearAndSetSemantics { },
                )
            }
        }
    }
}
