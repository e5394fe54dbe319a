/*
 * Shows a bottom sheet that takes one new password and passes it to a caller-supplied suspend save
 * function, then shows a confirmation when that function returns no error. Four remembered states
 * hold the typed password, the last error, a saving flag and a saved flag. One submit lambda
 * serves both the field's onGo action and the save button. While a save runs, the button shows
 * loading and further submits are ignored. A null result clears the field and replaces the form
 * with a success message, while a non-null result is shown below the button.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.text
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.UserFacingMessage

import kotlinx.coroutines.launch

/** Sheet for setting or changing the account password. */
@Composable
fun ChangePasswordSheet(
    hasPassword: Boolean,
    onSave: suspend (String) -> UserFacingMessage?,
    onDismiss: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<UserFacingMessage?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }
    // Both entry points share this lambda, so they follow the same guard and state updates.
    val submit = {
        if (!saving) {
            saving = true
            // Clears the previous attempt's message so that a stale error is not shown while the
            // new save is in progress.
            error = null
            scope.launch {
                val result = onSave(password)
                // Reset on both outcomes so the button works again after a failed save.
                saving = false
                error = result
                if (result == null) {
                    // After success the typed value is not kept in state.
                    password = ""
                    saved = true
                }
            }
        }
    }

    OnePadelSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = OnePadelLayout.pageMargin)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The title depends on hasPassword: "change" when a password already exists, otherwise
            // "create".
            Text(
                text = stringResource(
                    if (hasPassword) R.string.account_password_change
                    else R.string.account_password_create,
                ),
                modifier = Modifier
                    .semantics { heading() }
                    .testTag("changePassword.title"),
                color = colors.headers.title,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Nothing in this sheet sets saved back to false, so once a save succeeds the form
            // stays hidden for as long as this composable remains in composition.
            if (saved) {
                Text(
                    text = stringResource(R.string.account_password_saved),
                    modifier = Modifier.testTag("changePassword.saved"),
                    color = colors.states.confirmed,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                PasswordField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = stringResource(R.string.account_new_password_title),
                    testTag = "changePassword.password",
                    onGo = submit,
                )
                Text(
                    text = stringResource(R.string.account_password_hint),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                OnePadelPrimaryButton(
                    text = stringResource(R.string.account_save),
                    onClick = submit,
                    modifier = Modifier.testTag("changePassword.save"),
                    icon = Icons.Rounded.Check,
                    loading = saving,
                )
                // Errors appear only in the unsaved branch, so a success hides any earlier error
                // text.
                error?.let { AccountCaption(it.text()) }
            }
        }
    }
}
