/*
 * Shows two pieces of a reta form: the reta name as a title, and an optional alias control that
 * switches between an add link and an inline text entry. OnePadelAliasField keeps only UI state,
 * an open flag and a one-shot focus flag, while the caller owns the alias string. It hands both
 * flags to the private AliasEntry. AliasEntry cuts typed text to ONEPADEL_ALIAS_MAX_LENGTH and
 * reports it back through onAliasChange. Focus is requested once after the link is tapped, and the
 * flag is then reset through onFocused.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Sell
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

/** Máxima longitud del alias. */
const val ONEPADEL_ALIAS_MAX_LENGTH = 40

/**
 * Nombre de la reta mostrado como título.
 */
@Composable
fun OnePadelRetaNameLine(
    name: String,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = name,
        modifier = modifier.testTag(testTag),
        style = MaterialTheme.typography.titleLarge,
        color = OnePadelTheme.colors.headers.title,
    )
}

/**
 * Alias de reta opcional. Sin alias y sin edición abierta muestra un enlace; al tocarlo se
 * despliega un campo que pide el foco. Quitar limpia el alias y vuelve al enlace.
 */
@Composable
fun OnePadelAliasField(
    alias: String,
    onAliasChange: (String) -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    var isEditing by rememberSaveable { mutableStateOf(false) }
    // Unlike isEditing, which rememberSaveable restores after recreation, this flag uses plain
    // remember, so a focus request still pending at that point is dropped.
    var requestFocus by remember { mutableStateOf(false) }

    // The link shows only when both hold. A non-empty alias always shows the entry, even if
    // editing was never opened here. Erasing the text by typing leaves the field open, because
    // typing sets isEditing to true.
    if (!isEditing && alias.isEmpty()) {
        // Both writes happen in one click, so AliasEntry is first composed with requestFocus
        // already true, and its effect moves focus into the new field.
        OnePadelLinkButton(
            text = stringResource(R.string.common_alias_add),
            onClick = {
                requestFocus = true
                isEditing = true
            },
            icon = Icons.Rounded.Sell,
            modifier = modifier.testTag("$testTag.open"),
        )
    } else {
        // Any text change also marks the entry as open, so erasing the alias by typing does not
        // collapse it back to the link.
        AliasEntry(
            alias = alias,
            onAliasChange = {
                isEditing = true
                onAliasChange(it)
            },
            requestFocus = requestFocus,
            onFocused = { requestFocus = false },
            onClear = {
                onAliasChange("")
                isEditing = false
            },
            testTag = testTag,
            modifier = modifier,
        )
    }
}

/**
 * Text entry row made of a decorative icon, the weighted text field and a clear button; it gets
 * its focus flag and its callbacks from OnePadelAliasField.
 */
@Composable
private fun AliasEntry(
    alias: String,
    onAliasChange: (String) -> Unit,
    requestFocus: Boolean,
    onFocused: () -> Unit,
    onClear: () -> Unit,
    testTag: String,
    modifier: Modifier,
) {
    val colors = OnePadelTheme.colors
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // The effect is keyed on the flag. When it turns true, focus is requested and onFocused resets
    // it to false, which relaunches the effect with nothing to do. Because of that reset, a later
    // request is again a key change.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            focusRequester.requestFocus()
            onFocused()
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color = colors.surfaces.grouped, shape = OnePadelLayout.controlShape)
            .padding(start = 14.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it carries no description and is hidden from accessibility
        // services.
        Icon(
            imageVector = Icons.Rounded.Sell,
            contentDescription = null,
            tint = colors.details.icon,
            modifier = Modifier.size(18.dp).semantics { hideFromAccessibility() },
        )

        OnePadelTextField(
            value = alias,
            onValueChange = { onAliasChange(it.take(ONEPADEL_ALIAS_MAX_LENGTH)) },
            placeholder = stringResource(R.string.common_alias_optional),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .testTag(testTag),
            textModifier = Modifier.padding(vertical = 12.dp),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done,
            ),
        )

        // The clear button shows even while the alias is empty. Tapping it then just closes the
        // entry and brings back the link.
        IconButton(onClick = onClear, modifier = Modifier.testTag("$testTag.clear")) {
            Icon(
                imageVector = Icons.Rounded.Cancel,
                contentDescription = stringResource(R.string.common_alias_remove),
                tint = colors.details.icon,
            )
        }
    }
}
