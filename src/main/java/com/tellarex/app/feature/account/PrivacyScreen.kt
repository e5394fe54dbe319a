/*
 * Builds the privacy settings page in Compose. The screen gets a PrivacyViewModel built from the
 * app container, collects five of its state flows, and turns each into a card. Taps go straight to
 * view model methods, and the screen itself keeps only one piece of local state: whether the
 * delete confirmation is open. The switch rows in FriendsPrivacyCard and SwitchCard follow one
 * pattern: the whole row is the click target and carries the toggle semantics, while the Switch
 * only mirrors the state. Saving flags disable input, and failure flags surface as a dialog or a
 * caption.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PanTool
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.feature.circle.termFor
import com.tellarex.app.ui.text
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelNoticeDialog
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelRow
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.friends.OnePadelFriendsPrivacy
import com.tellarex.core.friends.OnePadelPrivacySwitch

/**
 * Where the player's details show up and who can see them. Three switches — Friends, who's
 * playing, and hiding from strangers — plus blocking and deleting the account.
 */
@Composable
fun PrivacyScreen(onBack: () -> Unit, onBlocked: () -> Unit) {
    val container = rememberAppContainer()
    // The initializer lambda runs only when no PrivacyViewModel exists yet for this owner, so the
    // same model and container survive recomposition and configuration changes.
    val model: PrivacyViewModel = viewModel { PrivacyViewModel(container) }
    // Collection pauses while the lifecycle is below started and resumes when the screen returns,
    // so each value is current whenever it is visible.
    val friends by model.friends.collectAsStateWithLifecycle()
    val authState by model.authState.collectAsStateWithLifecycle()
    val deleteError by model.deleteError.collectAsStateWithLifecycle()
    val gameVisible by model.gameVisible.collectAsStateWithLifecycle()
    val hiddenFromStrangers by model.hiddenFromStrangers.collectAsStateWithLifecycle()

    // rememberSaveable keeps the confirmation open across configuration changes and saved-state
    // restoration, which plain remember would lose.
    var showDeleteConfirm by rememberSaveable { mutableStateOf(false) }

    OnePadelScreen(title = stringResource(R.string.account_privacy_row), onBack = onBack) { padding ->
        OnePadelPage(Modifier, padding) {
            // The card is skipped until settings have loaded. FriendsPrivacyCard also returns
            // early on null settings, so a null settings value never draws an empty card.
            if (friends.settings != null) {
                FriendsPrivacyCard(
                    state = friends,
                    onDiscoverable = model::setDiscoverable,
                    onForgetFacebook = model::forgetFacebook,
                )
            }
            SwitchCard(
                title = stringResource(R.string.account_game_visible_title),
                detail = stringResource(R.string.account_game_visible_detail),
                state = gameVisible,
                onChange = model::setGameVisible,
                testTag = "privacy.gameVisible",
            )
            SwitchCard(
                title = stringResource(R.string.account_hide_strangers_title),
                detail = stringResource(R.string.account_hide_strangers_detail, termFor(2), termFor(1)),
                state = hiddenFromStrangers,
                onChange = model::setHiddenFromStrangers,
                testTag = "privacy.hideFromStrangers",
            )
            OnePadelCard {
                OnePadelRow(
                    title = stringResource(R.string.account_blocked_row),
                    modifier = Modifier.testTag("privacy.blocked"),
                    icon = Icons.Rounded.PanTool,
                    onClick = onBlocked,
                )
            }
            OnePadelCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = stringResource(R.string.account_delete_confirm_message),
                        color = OnePadelTheme.colors.content.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The clickable sits on a plain Box with a 48dp minimum height, so the touch
                    // target stays at least that tall even if the label is short. Taps are ignored
                    // while authState reports loading.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 48.dp)
                            .clickable(role = Role.Button, enabled = !authState.isLoading) {
                                // A tap only opens the confirmation; deletion itself starts from
                                // the dialog's onConfirm.
                                showDeleteConfirm = true
                            }
                            .testTag("account.delete"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(R.string.account_delete),
                            style = MaterialTheme.typography.titleMedium,
                            color = OnePadelTheme.colors.states.error,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The caption appears only while deleteError is non-null, and text() turns the
                    // error into the displayed string.
                    deleteError?.let { AccountCaption(it.text()) }
                }
            }
        }
    }

    // One dialog serves both switches and stays up as long as either didFail flag is true.
    // Dismissing it calls dismissSwitchFailure rather than changing local state, so the model's
    // flags decide when it disappears.
    if (gameVisible.didFail || hiddenFromStrangers.didFail) {
        OnePadelNoticeDialog(
            title = stringResource(R.string.common_check_connection),
            message = stringResource(R.string.account_save_failed),
            onDismiss = model::dismissSwitchFailure,
        )
    }

    // onConfirm hands onBack to deleteAccount, so the model decides when to leave the screen.
    // showDeleteConfirm is reset only by onDismiss.
    if (showDeleteConfirm) {
        OnePadelConfirmDialog(
            title = stringResource(R.string.account_delete_confirm_title),
            message = stringResource(R.string.account_delete_confirm_message),
            confirmLabel = stringResource(R.string.account_delete_confirm_button),
            onConfirm = { model.deleteAccount(onBack) },
            onDismiss = { showDeleteConfirm = false },
            confirmColor = OnePadelTheme.colors.states.error,
            testTag = "account.deleteConfirm",
        )
    }
}

/**
 * Shows the Friends discoverability toggle and, depending on the settings flags, sign-in and
 * saved-account notes, a forget action, and a caption when loading or saving failed.
 */
@Composable
private fun FriendsPrivacyCard(
    state: OnePadelFriendsPrivacy.State,
    onDiscoverable: (Boolean) -> Unit,
    onForgetFacebook: () -> Unit,
) {
    // With null settings the composable emits nothing.
    val settings = state.settings ?: return
    val colors = OnePadelTheme.colors
    OnePadelCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {
                        // ToggleableState(Boolean) maps true to On and false to Off. With
                        // mergeDescendants, accessibility services read the row, its texts and the
                        // switch as a single toggle.
                        toggleableState = ToggleableState(settings.discoverable)
                    }
                    .clickable(role = Role.Switch, enabled = !state.isSaving) {
                        // The row asks for the opposite of the value currently shown. For example,
                        // discoverable false sends onDiscoverable(true). Repeat taps are blocked
                        // only while isSaving is true.
                        onDiscoverable(!settings.discoverable)
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = stringResource(R.string.account_friends_title),
                        color = colors.content.primary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = stringResource(
                            if (state.showsFacebook) R.string.account_friends_detail
                            else R.string.account_friends_detail_without_facebook,
                        ),
                        color = colors.content.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    checked = settings.discoverable,
                    onCheckedChange = null,
                    enabled = !state.isSaving,
                    modifier = Modifier.testTag("privacy.friendsDiscoverable"),
                    colors = onePadelSwitchColors(),
                )
            }
            // The sign-in note needs both flags, but the saved section below checks only
            // facebookSaved. This means a saved entry can still be forgotten when showsFacebook is
            // false.
            if (settings.facebookSignIn && state.showsFacebook) {
                Note(stringResource(R.string.account_friends_facebook_sign_in))
            }
            if (settings.facebookSaved) {
                OnePadelDivider()
                Note(stringResource(R.string.account_friends_facebook_saved))
                OnePadelLinkButton(
                    text = stringResource(R.string.account_friends_forget_facebook),
                    onClick = onForgetFacebook,
                    enabled = !state.isSaving,
                    modifier = Modifier.testTag("privacy.forgetFacebook"),
                )
            }
            // A failure here is reported inline under the card, unlike the shared dialog used for
            // the other switches.
            if (state.didFail) {
                AccountCaption(stringResource(R.string.account_friends_unavailable))
            }
        }
    }
}

/**
 * A generic privacy toggle card that uses the same row pattern as the Friends card. The title and
 * detail arrive as resolved strings, and testTag goes on the Switch so each card's switch can be
 * found separately.
 */
@Composable
private fun SwitchCard(
    title: String,
    detail: String,
    state: OnePadelPrivacySwitch.State,
    onChange: (Boolean) -> Unit,
    testTag: String,
) {
    val colors = OnePadelTheme.colors
    OnePadelCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    // Semantics report the current isOn so the merged row announces On or Off.
                    toggleableState = ToggleableState(state.isOn)
                }
                .clickable(role = Role.Switch, enabled = !state.isSaving) {
                    // Sends the negated value; for example, isOn true calls onChange(false).
                    // Clicks are disabled while isSaving is true, so a second request can't start
                    // before the first is settled.
                    onChange(!state.isOn)
                },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = title,
                    color = colors.content.primary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = detail,
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // With no handler of its own, the switch only displays isOn and is greyed out while
            // saving.
            Switch(
                checked = state.isOn,
                onCheckedChange = null,
                enabled = !state.isSaving,
                modifier = Modifier.testTag(testTag),
                colors = onePadelSwitchColors(),
            )
        }
    }
}

/**
 * Small secondary text in the metadata color, used for the Friends card's sign-in and
 * saved-account notes.
 */
@Composable
private fun Note(text: String) {
    Text(
        text = text,
        color = OnePadelTheme.colors.details.metadata,
        style = MaterialTheme.typography.bodySmall,
    )
}
