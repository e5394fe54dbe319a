/*
 * Builds the Play tab. It reads the state, agenda, header, authentication and refreshing flows
 * from a PlayViewModel, and keeps the chosen agenda segment and the two sheet flags as saveable UI
 * state. Whether there is an agenda, a tournament, a configured backend and a signed-in user
 * decides which blocks appear: the header, the create/join card, the inline notes, the segmented
 * agenda and the open retas. The add menu and the actions card get the same titles and callbacks,
 * and both gate the recurring action on the same flag. The create and join sheets are drawn
 * outside the page and are driven by those flags.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaCardContent
import com.tellarex.app.feature.convocatoria.ConvocatoriaCardRow
import com.tellarex.app.feature.convocatoria.ConvocatoriaTexts
import com.tellarex.app.feature.convocatoria.card
import com.tellarex.app.feature.convocatoria.rememberConvocatoriaTexts
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelCourtSketch
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelRow
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelOpacity
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.series.OnePadelAgenda
import com.tellarex.core.series.OnePadelAgendaItem
import com.tellarex.core.series.OnePadelPlayNow

/**
 * onKnowOrganized receives agenda.organizerInvites, both when the agenda changes and again just
 * before an item opens. onOpenRetas and onOpenReta default to no-ops, so callers may leave them
 * out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayScreen(
    onCreateTournament: () -> Unit,
    onResume: () -> Unit,
    onOpenOccurrence: (String) -> Unit,
    onFollowLive: (String) -> Unit,
    onKnowOrganized: (Map<String, String?>) -> Unit,
    onOpenInvite: (ConvocatoriaInvite) -> Unit,
    onOpenRetas: () -> Unit = {},
    onOpenReta: (String) -> Unit = {},
) {
    val container = rememberAppContainer()
    // viewModel() keeps one instance per ViewModelStoreOwner, so the factory's initializer runs
    // only when no PlayViewModel exists there yet, not on every recomposition.
    val viewModel: PlayViewModel = viewModel(factory = viewModelFactory { initializer { PlayViewModel(container) } })
    val texts = rememberConvocatoriaTexts()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val agenda by viewModel.agenda.collectAsStateWithLifecycle()
    val headerState by viewModel.header.collectAsStateWithLifecycle()
    val authenticated by viewModel.isAuthenticated.collectAsStateWithLifecycle()
    // Saved across configuration changes and process restore, so the chosen segment survives
    // rotation; it starts on Upcoming.
    var segment by rememberSaveable { mutableStateOf(PlaySegment.Upcoming) }
    // Both sheet flags are saveable, so a sheet that was open is shown again after rotation.
    var showCreateSheet by rememberSaveable { mutableStateOf(false) }
    var showJoin by rememberSaveable { mutableStateOf(false) }
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()

    // Keyed on Unit, so reload runs once each time the screen enters composition. Pull-to-refresh
    // loads again through refresh, which also drives the spinner.
    LaunchedEffect(Unit) { viewModel.reload() }
    // Reruns whenever the collected agenda changes by equality, so the caller always holds the
    // organizer invites of the latest agenda.
    LaunchedEffect(agenda) { onKnowOrganized(agenda.organizerInvites) }
    PlayAlertsIntro(isSignedIn = authenticated)

    val termOne = stringResource(R.string.common_term_one)
    val quickCreateTitle = stringResource(R.string.play_quick, termOne)
    val recurringTitle = stringResource(R.string.play_recurring, termOne)
    val invitationTitle = stringResource(R.string.play_invitation_title)
    // True if either holds: a signed-in user, or a configured backend even without sign-in.
    val canCreateRecurring = authenticated || viewModel.isConfigured
    // Decides between the agenda section and the create/join card further down.
    val hasAgenda = OnePadelPlayNow.hasAgenda(agenda)

    // Invitations the user doesn't organize open through their share token;
    // everything else opens the occurrence itself.
    val onOpenItem: (OnePadelAgendaItem) -> Unit = { item ->
        onKnowOrganized(agenda.organizerInvites)
        val shareToken = item.shareToken
        if (!item.isOrganizer && shareToken != null) {
            // Example: a non-organizer item with a share token opens as an invite; the same item
            // with a null token, or any item the user organizes, goes to onOpenOccurrence. The
            // token is read into a local so the null check smart-casts it.
            onOpenInvite(ConvocatoriaInvite(item.occurrenceId, shareToken))
        } else {
            onOpenOccurrence(item.occurrenceId)
        }
    }

    // The actions slot puts AddMenu in the top bar, so create and join stay reachable even when
    // the actions card is hidden.
    OnePadelScreen(
        title = stringResource(R.string.common_tab_play),
        actions = {
            AddMenu(
                quickTitle = quickCreateTitle,
                recurringTitle = recurringTitle,
                invitationTitle = invitationTitle,
                canCreateRecurring = canCreateRecurring,
                onQuick = onCreateTournament,
                onRecurring = { showCreateSheet = true },
                onInvitation = { showJoin = true },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Pulling calls viewModel.refresh, and the spinner follows the refreshing flow rather
            // than any local flag.
            OnePadelPage(Modifier.testTag("onepadel.play"), padding) {
                // state::hasNameConflict is bound to the state value read in this composition, and
                // the live-follow callback passes on only the item's occurrenceId.
                PlayHeader(
                    headerState,
                    viewModel,
                    texts,
                    state::hasNameConflict,
                    onResume,
                    onOpenItem,
                    { onFollowLive(it.occurrenceId) },
                )
                HomeNoticeCard()

                // Without an agenda or a tournament, offer the create / join actions.
                if (!hasAgenda && !headerState.hasTournament) {
                    // Example: with no agenda and no tournament this card shows; once either
                    // exists it is dropped and only the top-bar menu offers these actions.
                    ActionsCard(
                        quickTitle = quickCreateTitle,
                        recurringTitle = recurringTitle,
                        invitationTitle = invitationTitle,
                        canCreateRecurring = canCreateRecurring,
                        onQuick = onCreateTournament,
                        onRecurring = { showCreateSheet = true },
                        onInvitation = { showJoin = true },
                    )
                }

                // Inline notices: not-configured placeholder, backend errors, and
                // post-save outcomes.
                if (!viewModel.isConfigured) {
                    // An unconfigured backend shows only this placeholder; the error and
                    // save-outcome notes below are reached only when the backend is configured and
                    // the user is signed in.
                    Note(stringResource(R.string.play_not_configured, stringResource(R.string.common_term_many)))
                } else if (authenticated) {
                    // state.error is mapped to text through texts.error and shown in the error
                    // color; the two save flags each add their own neutral note and can appear
                    // together.
                    state.error?.let { Note(texts.error(it), isError = true) }
                    if (state.siteSaveFailed) Note(stringResource(R.string.convocatoria_created_without_site))
                    if (state.openingSaveFailed) Note(stringResource(R.string.convocatoria_opening_not_deployed))
                }

                if (hasAgenda) {
                    // The header's featured occurrence id is passed in so the agenda does not list
                    // the same occurrence twice.
                    AgendaSection(
                        agenda = agenda,
                        featuredOccurrenceId = headerState.now.getFeaturedOccurrenceId(),
                        segment = segment,
                        onSegment = { segment = it },
                        isLoading = state.isLoading,
                        followFeedUnavailable = state.followFeedUnavailable,
                        texts = texts,
                        content = { texts.card(viewModel.cardModel(it)) },
                        hasNameConflict = state::hasNameConflict,
                        onOpen = onOpenItem,
                    )
                }

                // Open retas, shown once the backend is configured.
                if (viewModel.isConfigured) {
                    // Only the reta's id is passed on to onOpenReta.
                    OpenRetasSection(onSeeAll = onOpenRetas, onOpen = { onOpenReta(it.id) })
                }
            }
        }
    }

    if (showCreateSheet) {
        // The draft and the place search are remembered while the sheet stays in composition.
        // Closing the sheet drops them, so the next opening calls createDraft and placeSearch
        // again. The sheet closes only when create invokes its callback; otherwise it stays open
        // and shows state.error.
        CreateConvocatoriaSheet(
            initial = remember { viewModel.createDraft() },
            search = remember { viewModel.placeSearch() },
            isLoading = state.isLoading,
            error = state.error,
            texts = texts,
            onCreate = { draft ->
                viewModel.create(draft) { showCreateSheet = false }
            },
            onDismiss = { showCreateSheet = false },
        )
    }

    if (showJoin) {
        // A scanned or entered invite goes straight to onOpenInvite; only the dismiss callback
        // clears showJoin here.
        JoinInvitationSheet(
            onInvite = onOpenInvite,
            onDismiss = { showJoin = false },
        )
    }
}

@Composable
private fun AddMenu(
    quickTitle: String,
    recurringTitle: String,
    invitationTitle: String,
    canCreateRecurring: Boolean,
    onQuick: () -> Unit,
    onRecurring: () -> Unit,
    onInvitation: () -> Unit,
) {
    // Plain remember, not saveable, so the menu starts closed again after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    val colors = OnePadelTheme.colors
    // The Box anchors the DropdownMenu to the icon button.
    Box {
        IconButton(
            onClick = { expanded = true },
            modifier =
                Modifier
                    .padding(end = 4.dp)
                    .testTag("play.add"),
        ) {
            // A 44dp filled circle drawn inside the IconButton gives the add icon its colored
            // background.
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .background(colors.results.favor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = stringResource(R.string.play_add_label),
                    tint = colors.actions.label,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before running its callback, so navigation or a sheet
            // never opens with the menu still expanded.
            DropdownMenuItem(
                text = { Text(quickTitle) },
                onClick = {
                    expanded = false
                    onQuick()
                },
                leadingIcon = { Icon(Icons.Rounded.Bolt, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text(recurringTitle) },
                onClick = {
                    expanded = false
                    onRecurring()
                },
                leadingIcon = { Icon(Icons.Rounded.EditCalendar, contentDescription = null) },
                enabled = canCreateRecurring,
            )
            DropdownMenuItem(
                text = { Text(invitationTitle) },
                onClick = {
                    expanded = false
                    onInvitation()
                },
                leadingIcon = { Icon(Icons.Rounded.Link, contentDescription = null) },
            )
        }
    }
}

// Create / join actions card: a decorative court sketch above one row per
// affordance.

@Composable
private fun ActionsCard(
    quickTitle: String,
    recurringTitle: String,
    invitationTitle: String,
    canCreateRecurring: Boolean,
    onQuick: () -> Unit,
    onRecurring: () -> Unit,
    onInvitation: () -> Unit,
) {
    // The rows follow the same order as the add menu: quick create, recurring, join by invitation.
    OnePadelCard(padding = 16.dp) {
        // The court sketch is decorative; accessibility text sizes drop it.
        if (!isAccessibilityTextSize()) {
            OnePadelCourtSketch(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp, bottom = 14.dp)
                        .testTag("play.court"),
                lineWidth = 1.2.dp,
            )
        }
        OnePadelRow(
            title = quickTitle,
            detail = stringResource(R.string.play_quick_detail),
            icon = Icons.Rounded.Bolt,
            onClick = onQuick,
            modifier = Modifier.testTag("play.create"),
        )
        // The 42dp start inset indents the divider past the row icon.
        OnePadelDivider(Modifier.padding(start = 42.dp))
        OnePadelRow(
            title = recurringTitle,
            detail = stringResource(R.string.play_recurring_detail),
            icon = Icons.Rounded.EditCalendar,
            onClick = onRecurring.takeIf { canCreateRecurring },
            modifier = Modifier.alpha(if (canCreateRecurring) 1f else OnePadelOpacity.disabled).testTag("play.createRecurring"),
        )
        OnePadelDivider(Modifier.padding(start = 42.dp))
        OnePadelRow(
            title = invitationTitle,
            detail = stringResource(R.string.play_invitation_detail),
            icon = Icons.Rounded.Link,
            onClick = onInvitation,
            modifier = Modifier.testTag("play.join"),
        )
    }
}

// MARK: - Agenda

/** Segmented agenda list: upcoming, past and organized. */
@Composable
private fun AgendaSection(
    agenda: OnePadelAgenda,
    featuredOccurrenceId: String?,
    segment: PlaySegment,
    onSegment: (PlaySegment) -> Unit,
    isLoading: Boolean,
    followFeedUnavailable: Boolean,
    texts: ConvocatoriaTexts,
    content: (OnePadelAgendaItem) -> ConvocatoriaCardContent,
    hasNameConflict: (OnePadelAgendaItem) -> Boolean,
    onOpen: (OnePadelAgendaItem) -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Example: upcoming [A, B] with A featured gives [B]. Past is filtered the same way, but
    // Organized is not, so the featured occurrence can still appear in that segment.
    val items =
        when (segment) {
            PlaySegment.Upcoming -> agenda.upcoming.filter { it.occurrenceId != featuredOccurrenceId }
            PlaySegment.Past -> agenda.past.filter { it.occurrenceId != featuredOccurrenceId }
            PlaySegment.Organized -> agenda.organized
        }
    val conflictLabel = stringResource(R.string.convocatoria_conflict_indicator)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Every PlaySegment entry becomes an option; the when over segments must list all entries,
        // so adding a segment also needs a label here and empty copy below.
        OnePadelSegmentedRow(
            options = PlaySegment.entries,
            selection = segment,
            onSelect = onSegment,
            label = { t ->
                texts.string(
                    when (t) {
                        PlaySegment.Upcoming -> R.string.play_segment_upcoming
                        PlaySegment.Past -> R.string.play_segment_past
                        PlaySegment.Organized -> R.string.play_segment_organized
                    },
                )
            },
            testTag = "play.segment",
        )
        // All rows share one grouped background in the card shape, with no separate card per row.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colors.surfaces.grouped, OnePadelLayout.cardShape)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            if (items.isEmpty()) {
                // While the live agenda loads, show a spinner instead of the empty copy.
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = colors.details.icon)
                    }
                } else {
                    Text(
                        text =
                            texts.string(
                                when (segment) {
                                    PlaySegment.Upcoming ->
                                        if (featuredOccurrenceId != null) {
                                            // Example: upcoming holds only the featured A, so
                                            // items is empty while featuredOccurrenceId is set,
                                            // and the copy says nothing more is scheduled rather
                                            // than that nothing is scheduled.
                                            R.string.play_empty_upcoming_more
                                        } else {
                                            R.string.play_empty_upcoming
                                        }
                                    PlaySegment.Past -> R.string.play_empty_past
                                    PlaySegment.Organized -> R.string.play_empty_organized
                                },
                            ),
                        modifier = Modifier.padding(vertical = 12.dp).testTag("play.empty"),
                        color = colors.content.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // A divider goes before every row except the first, so n rows get n−1 dividers.
                items.forEachIndexed { index, item ->
                    if (index > 0) {
                        OnePadelDivider(Modifier.padding(start = 12.dp))
                    }
                    // The tag includes the occurrence id, which makes each row addressable in
                    // tests; the conflict label is passed only when hasNameConflict is true for
                    // that item, otherwise null.
                    ConvocatoriaCardRow(
                        content = content(item),
                        onClick = { onOpen(item) },
                        testTag = "play.row.${item.occurrenceId}",
                        conflictLabel = conflictLabel.takeIf { hasNameConflict(item) },
                    )
                }
            }
        }
        // Footnote shown when the follow feed is unavailable.
        if (followFeedUnavailable) {
            // Drawn below the grouped list in every segment, whether or not the list is empty.
            Text(
                texts.string(R.string.play_follow_feed_unavailable),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = colors.details.metadata,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// MARK: - Pieces

@Composable
private fun Note(
    text: String,
    isError: Boolean = false,
) {
    // The error flag only switches the text color between the error state and secondary content;
    // the typography is the same for both.
    val colors = OnePadelTheme.colors
    Text(
        text = text,
        color = if (isError) colors.states.error else colors.content.secondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
