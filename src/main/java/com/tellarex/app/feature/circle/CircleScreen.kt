/*
 * Renders the Circle tab. It builds a CircleViewModel from the app container, collects its state
 * with lifecycle awareness, and shows a search field above either a profile-completion empty state
 * or the friends list. User actions go back into the view model (query, search-active flag,
 * filter, add, preview) or out through the navigation callbacks. A pull-to-refresh wraps the page
 * and runs the view model's refresh in a coroutine. A saveable flag opens the find-friends sheet,
 * and the state's rateLimited flag shows a dismissible notice.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CircleScreen(
    onOpenPerson: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val container = rememberAppContainer()
    // The factory is only used when no CircleViewModel exists yet for this owner; later
    // recompositions get the same instance back, so state survives recomposition.
    val viewModel: CircleViewModel = viewModel(factory = CircleViewModel.Factory(container))
    val state by viewModel.state.collectAsStateWithLifecycle()
    val faces = rememberOnePadelFaces()
    val coroutineScope = rememberCoroutineScope()
    // The sheet flag uses rememberSaveable, so an open sheet reopens after a configuration change.
    // The refresh flag uses plain remember and starts false again.
    var showFriendsSheet by rememberSaveable { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    // The top-bar button and the friends list's find action share this lambda, so both open the
    // same sheet.
    val onFind = { showFriendsSheet = true }
    // The string is resolved here because the semantics block is not a composable context, and
    // stringResource cannot be called inside it.
    val findTitle = stringResource(R.string.circle_friends_find)

    OnePadelScreen(
        title = stringResource(R.string.common_tab_circle),
        actions = {
            TextButton(
                onClick = onFind,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .testTag("circle.contacts")
                    .semantics { contentDescription = findTitle },
                colors = ButtonDefaults.textButtonColors(
                    containerColor = OnePadelTheme.colors.actions.fill,
                    contentColor = OnePadelTheme.colors.actions.label,
                ),
            ) {
                Text(stringResource(R.string.circle_friends_find))
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                coroutineScope.launch {
                    // The flag is raised before refresh and lowered in finally. If refresh throws
                    // or the coroutine is cancelled, the indicator still clears and does not spin
                    // forever.
                    isRefreshing = true
                    try {
                        viewModel.refresh()
                    } finally {
                        isRefreshing = false
                    }
                }
            },
        ) {
            OnePadelPage(padding = padding, spacing = 24.dp) {
                // state.query only seeds the field's local text. SearchField reports each edit
                // through setQuery and reports focus changes through setSearchActive.
                SearchField(state.query, viewModel::setQuery, viewModel::setSearchActive)
                // When needsProfile is true, the friends content, including its filter and add
                // actions, is replaced by the empty state.
                if (state.needsProfile) {
                    OnePadelEmptyState(
                        title = stringResource(R.string.circle_complete_profile_title),
                        message = stringResource(R.string.circle_complete_profile_message),
                        icon = Icons.Rounded.AccountCircle,
                        modifier = Modifier.testTag("circle.rivals"),
                    )
                } else {
                    // onOpenAccount calls rememberPreview with the id, name and avatar before
                    // navigating with the id's rawValue. plain onOpenPerson navigates without
                    // storing anything.
                    CircleFriendsContent(
                        state = state,
                        faces = faces,
                        actions = CircleFriendsActions(
                            onFilter = viewModel::setFilter,
                            onOpenPerson = onOpenPerson,
                            onOpenAccount = { id, name, avatar ->
                                viewModel.rememberPreview(id, name, avatar)
                                onOpenPerson(id.rawValue)
                            },
                            onAdd = viewModel::add,
                            onFindFriends = onFind,
                        ),
                    )
                }
            }
        }
    }
    // The sheet and the rate-limit notice sit outside OnePadelScreen, so they are composed after
    // it and overlay the whole screen.
    if (showFriendsSheet) {
        OnePadelSheet(onDismiss = { showFriendsSheet = false }) {
            FriendsSheetContent(
                onDone = { showFriendsSheet = false },
                onOpenPerson = onOpenPerson,
            )
        }
    }
    if (state.rateLimited) {
        FriendsRateLimitedNotice(
            onDismiss = viewModel::dismissRateLimited,
        )
    }
}

@Composable
private fun SearchField(
    query: String,
    onChange: (String) -> Unit,
    onActive: (Boolean) -> Unit,
) {
    // The text is seeded from query only on first composition and is kept across recreation. After
    // that the field shows this local copy, and later changes to query do not overwrite what the
    // user typed.
    var text by rememberSaveable { mutableStateOf(query) }
    val onValueChange = { value: String ->
        text = value
        onChange(value)
    }
    // onActive is only called when focus changes, and text is read at that moment. For example,
    // leaving the field with "ana" typed reports true, and leaving it empty reports false.
    OutlinedTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("circle.search")
            // Search stays active while focused or while text is entered.
            .onFocusChanged { focus -> onActive(focus.isFocused || text.isNotEmpty()) },
        placeholder = { Text(stringResource(R.string.circle_search_prompt)) },
        leadingIcon = { Icon(Icons.Rounded.Search, null) },
        trailingIcon = {
            if (text.isNotEmpty()) {
                // Clearing goes through onValueChange, so the view model receives "" just as it
                // would for typed input. The button only appears while text is non-empty.
                IconButton(onClick = { onValueChange("") }) { Icon(Icons.Rounded.Close, null) }
            }
        },
        singleLine = true,
        shape = OnePadelLayout.controlShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = OnePadelTheme.colors.surfaces.raised,
            unfocusedContainerColor = OnePadelTheme.colors.surfaces.raised,
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}
