/*
 * Shows a sheet where the user types or pastes invitation text and opens the event it describes.
 * Both the text field and the paste button write the same saved `pasted` state. Each recomposition
 * re-parses that text into a nullable invite, and the status labels and the open button all read
 * that one result. Pressing open with text that does not parse sets an error flag. Any later edit
 * or paste clears that flag.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaSheetScaffold
import com.tellarex.app.feature.convocatoria.FieldBox
import com.tellarex.app.feature.convocatoria.PlainField
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.ConvocatoriaInvite

import kotlinx.coroutines.launch

/**
 * Join an event from a shared invitation link or code.
 *
 * The pasted text is parsed into an invite; a valid invite dismisses the sheet and is
 * handed to [onInvite], an invalid one shows an error label.
 */
@Composable
fun JoinInvitationSheet(
    onInvite: (ConvocatoriaInvite) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val clipboard = LocalClipboard.current
    // Needed because reading the clipboard through getClipEntry is a suspend call, which cannot
    // run directly inside onClick.
    val scope = rememberCoroutineScope()

    // Kept with rememberSaveable so the typed text survives activity recreation along with the
    // error flag.
    var pasted by rememberSaveable { mutableStateOf("") }
    // Becomes true only when open is pressed on unparseable text; typing or a successful paste
    // resets it.
    var showingInvalid by rememberSaveable { mutableStateOf(false) }
    // Recomputed from the current text on every recomposition, so the button and labels never act
    // on a stale parse; null means the text was not recognized.
    val invite = ConvocatoriaInvite.parse(pasted)

    ConvocatoriaSheetScaffold(
        title = stringResource(R.string.play_invitation_title),
        onDismiss = onDismiss,
        bottomBar = {
            OnePadelPrimaryButton(
                text = stringResource(R.string.play_open_event),
                onClick = {
                    if (invite == null) showingInvalid = true else {
                        // Requests the sheet's dismissal first and then passes the invite captured
                        // in this composition to the caller.
                        onDismiss()
                        onInvite(invite)
                    }
                },
                modifier = Modifier.testTag("join.open"),
                enabled = pasted.isNotBlank(),
                icon = Icons.AutoMirrored.Rounded.ArrowForward,
            )
        },
    ) {
        Text(
            text = stringResource(R.string.play_invitation_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.content.secondary,
        )

        FieldBox {
            // Decorative only, so a null contentDescription keeps it out of accessibility output.
            Icon(
                imageVector = Icons.Rounded.Link,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Top).padding(top = 12.dp).width(28.dp).size(22.dp),
                tint = colors.details.icon,
            )
            // Multi-line so long pasted links wrap instead of scrolling sideways.
            PlainField(
                value = pasted,
                onValueChange = {
                    pasted = it
                    showingInvalid = false
                },
                placeholder = "padel://convocatoria?…",
                label = stringResource(R.string.play_invitation_title),
                testTag = "join.link",
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                singleLine = false,
            )
        }

        // The error label takes precedence. For example, pressing open on "abc" shows it, and
        // typing one more character hides it; no label then appears until the text parses or open
        // is pressed again.
        if (showingInvalid) {
            OnePadelStatusLabel(
                text = stringResource(R.string.play_invitation_invalid),
                icon = Icons.Rounded.Warning,
                kind = OnePadelStatusKind.Error,
                modifier = Modifier.testTag("join.invalid"),
            )
        } else if (pasted.isNotBlank() && invite != null) {
            // Shown only for non-blank text that parsed, confirming before the press that open
            // will succeed.
            OnePadelStatusLabel(
                text = stringResource(R.string.play_invitation_recognized),
                icon = Icons.Rounded.Verified,
                kind = OnePadelStatusKind.Confirmed,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            OnePadelLinkButton(
                text = stringResource(R.string.play_paste),
                icon = Icons.Rounded.ContentPaste,
                onClick = {
                    scope.launch {
                        // Only the first clipboard item's text is used
                        val text = clipboard.getClipEntry()?.clipData
                            ?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)
                            ?.text
                        // If the clipboard is empty or its first item has no text, nothing changes
                        // and any current text and error stay as they were.
                        if (text != null) {
                            // Replaces the whole field rather than appending, so a paste over old
                            // text leaves only the clipboard text.
                            pasted = text.toString()
                            showingInvalid = false
                        }
                    }
                },
                modifier = Modifier.testTag("join.paste"),
            )
        }
    }
}
