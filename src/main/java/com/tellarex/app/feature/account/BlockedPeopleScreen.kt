/*
 * Shows the people the user has blocked and lets them unblock each one. The view model is created
 * once from the app container, and its `state` and `blocked` flows are collected only while the
 * lifecycle is active. One of four views is chosen in a fixed order: a spinner, an error label, an
 * empty state, or a card with one row per blocked person. Tapping unblock only calls the view
 * model; the list changes only when `blocked` emits again.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.text
import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun BlockedPeopleScreen(onBack: () -> Unit) {
    val container = rememberAppContainer()
    // The factory lambda runs only when no instance is stored for this owner yet. Later
    // recompositions reuse that view model, so it keeps the container it was built with.
    val model: BlockedPeopleViewModel = viewModel { BlockedPeopleViewModel(container) }
    // Collection pauses when the lifecycle drops below STARTED and resumes afterwards, so the
    // screen may briefly show the last value it received.
    val state by model.state.collectAsStateWithLifecycle()
    val blocked by model.blocked.collectAsStateWithLifecycle()
    OnePadelScreen(title = stringResource(R.string.account_blocked_row), onBack = onBack) { padding ->
        OnePadelPage(padding = padding) {
            // Copying `error` into a local val lets the compiler treat it as non-null inside the
            // error branch.
            val error = state.error
            // The spinner replaces content only on a first load with nothing to show. A reload
            // while rows exist keeps the list visible. Because this branch is checked first, an
            // error set during that first load stays hidden until loading ends.
            if (state.isLoading && blocked.isEmpty()) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = OnePadelTheme.colors.details.icon)
                }
            } else if (error != null) {
                OnePadelStatusLabel(
                    text = error.text(),
                    icon = Icons.Rounded.ErrorOutline,
                    kind = OnePadelStatusKind.Error,
                )
            } else if (blocked.isEmpty()) {
                OnePadelEmptyState(
                    title = stringResource(R.string.account_blocked_empty_title),
                    message = stringResource(R.string.account_blocked_empty_message),
                    icon = Icons.Rounded.PanTool,
                )
            } else {
                OnePadelCard {
                    Column {
                        // A divider goes before every row except the first, so three people give
                        // two dividers.
                        blocked.forEachIndexed { index, person ->
                            if (index > 0) OnePadelDivider()
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                OnePadelAvatar(
                                    face = OnePadelFace(person.displayName, isHidden = true),
                                    size = 40.dp,
                                )
                                // `ifEmpty` falls back only for a zero-length name; a name of
                                // spaces is shown as is. Weight 1f lets the name take the leftover
                                // width, which pushes the button to the row's end.
                                Text(
                                    text = person.displayName.ifEmpty { stringResource(R.string.account_blocked_player) },
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = OnePadelTheme.colors.headers.title,
                                    modifier = Modifier.weight(1f),
                                )
                                // The id is passed straight to the view model, and the row stays
                                // until a new `blocked` list arrives.
                                OnePadelLinkButton(
                                    text = stringResource(R.string.account_unblock),
                                    onClick = { model.unblock(person.personId) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
