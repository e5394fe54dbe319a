/*
 * Shows a bottom sheet for reporting a person: the user picks a reason, may add free-text details,
 * chooses whether to also block, then sends. The reason, details and block flag live in
 * rememberSaveable locals, so they outlast recomposition and configuration changes, while the
 * caller owns the sending state through isSending. Tapping send hands the chosen reason, the
 * current details text and the block flag to onSend. Reason labels are resolved once per
 * composition through reasonLabel and reused by the choice list.
 */
package com.tellarex.app.feature.person

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelChoiceList
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.components.OnePadelTextField
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelOpacity
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.OnePadelReportReason

/**
 * Report sheet for a person.
 *
 * The header carries the heading and a trailing Cancel button in one line.
 * Reason choices, free-text details and the optional block switch live in
 * cards. A full-width destructive button at the end sends the report and
 * shows the pending state.
 */
@Composable
fun PersonReportSheet(
    name: String,
    isSending: Boolean,
    onSend: (OnePadelReportReason, String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Starts as null, so no reason is preselected and the send button stays disabled until the
    // user taps one.
    var reason by rememberSaveable { mutableStateOf<OnePadelReportReason?>(null) }
    var details by rememberSaveable { mutableStateOf("") }
    // Defaults to true, so a block request goes out with the report unless the user turns the
    // switch off.
    var alsoBlock by rememberSaveable { mutableStateOf(true) }
    // Resolved here and passed down because only the NO_SHOW label uses it, as a format argument.
    val manyTerm = stringResource(R.string.common_term_many)
    // Maps every reason to its localized label. This compiles inside a composable because
    // associateWith is inline, so the lambda runs in this composable context and can call the
    // composable reasonLabel.
    val reasonLabels = OnePadelReportReason.entries
        .associateWith { reasonLabel(it, manyTerm) }

    OnePadelSheet(onDismiss = onDismiss, modifier = Modifier.testTag("report.sheet")) {
        // The column scrolls so the send button stays reachable on short screens.
        // navigationBarsPadding keeps the last element clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OnePadelLayout.pageMargin)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // weight(1f) gives the title all width left over after Cancel, so a long name wraps
            // instead of pushing the button off the trailing edge. The heading semantics let
            // screen-reader users jump to it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.person_report_title, name),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Shares onDismiss with the sheet itself, so Cancel and a swipe or outside tap
                // close the sheet the same way.
                OnePadelLinkButton(
                    text = stringResource(R.string.common_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.testTag("report.cancel"),
                )
            }
            Text(
                text = stringResource(R.string.person_report_intro, name),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OnePadelSectionHeader(stringResource(R.string.person_report_reason))
                OnePadelCard(modifier = Modifier.testTag("report.reason")) {
                    // Options come from the same entries list the label map was built from, so
                    // each lookup finds a label; orEmpty only satisfies the nullable map result.
                    OnePadelChoiceList(
                        options = OnePadelReportReason.entries.toList(),
                        selected = reason,
                        onSelect = { reason = it },
                        label = { reasonLabels[it].orEmpty() },
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OnePadelSectionHeader(stringResource(R.string.person_report_details))
                OnePadelCard {
                    // take truncates instead of rejecting input. If the limit is L and the user
                    // pastes L + 20 characters, the first L are kept, and once at the limit
                    // further typing leaves the value unchanged.
                    OnePadelTextField(
                        value = details,
                        onValueChange = { details = it.take(PersonViewModel.REPORT_MAX_DETAILS) },
                        placeholder = stringResource(R.string.person_report_details_placeholder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("report.details"),
                        minLines = 3,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                        ),
                        placeholderAlignment = Alignment.TopStart,
                    )
                }
            }

            OnePadelCard {
                // The whole row is the tap target with Role.Switch. mergeDescendants makes
                // accessibility services announce both texts and the toggle state as one control.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) {
                            // ToggleableState(Boolean) maps true to On and false to Off, mirroring
                            // the switch's checked value.
                            toggleableState = ToggleableState(alsoBlock)
                        }
                        .clickable(role = Role.Switch) { alsoBlock = !alsoBlock },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.person_report_also_block),
                            color = colors.content.primary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            text = stringResource(R.string.person_report_also_block_detail),
                            color = colors.content.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The Row owns the toggle semantics and the click handling;
                    // the switch only shows the state.
                    Switch(
                        checked = alsoBlock,
                        onCheckedChange = null,
                        modifier = Modifier.testTag("report.alsoBlock"),
                        colors = onePadelSwitchColors(),
                    )
                }
            }

            // Disabled until a reason is picked and while sending.
            val canSend = reason != null && !isSending
            // The enabled look is the destructive color; the disabled look reuses it at the
            // theme's disabled opacity, and the label fades to 0.65 alpha.
            val destructive = colors.states.destructive
            // reason is a delegated var, so it cannot be smart-cast; let unwraps it, and a null
            // reason makes the click do nothing. Details are passed exactly as typed, already
            // capped by the text field.
            Button(
                onClick = { reason?.let { onSend(it, details, alsoBlock) } },
                enabled = canSend,
                shape = OnePadelLayout.controlShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = destructive,
                    contentColor = colors.surfaces.background,
                    disabledContainerColor = destructive.copy(alpha = OnePadelOpacity.disabled),
                    disabledContentColor = colors.surfaces.background.copy(alpha = 0.65f),
                ),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 52.dp)
                    .padding(bottom = 12.dp)
                    .testTag("report.send"),
            ) {
                // While sending, a 20 dp spinner replaces the label. canSend is false in that
                // state, so repeated taps cannot trigger a second send.
                if (isSending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = colors.surfaces.background,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        stringResource(R.string.person_report_send),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * Must be composable because stringResource reads the current resources from the composition. The
 * when has no else branch, so adding a reason to the enum fails to compile here until it gets a
 * label.
 */
@Composable
private fun reasonLabel(reason: OnePadelReportReason, manyTerm: String): String = when (reason) {
    OnePadelReportReason.ABUSE -> stringResource(R.string.person_report_reason_abuse)
    OnePadelReportReason.FAKE -> stringResource(R.string.person_report_reason_fake)
    // The only label with a format argument; manyTerm fills that placeholder.
    OnePadelReportReason.NO_SHOW -> stringResource(R.string.person_report_reason_no_show, manyTerm)
    OnePadelReportReason.INAPPROPRIATE ->
        stringResource(R.string.person_report_reason_inappropriate)
    OnePadelReportReason.OTHER -> stringResource(R.string.person_report_reason_other)
}
