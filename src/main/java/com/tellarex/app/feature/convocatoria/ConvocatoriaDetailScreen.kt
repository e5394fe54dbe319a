/*
 * Draws the detail screen of one convocatoria occurrence and sends every user action back to a
 * ConvocatoriaDetailViewModel kept per occurrence id. The top composable collects the model's
 * flows (store state, derived facts, clock, live reader, publish model and status, priority count)
 * and the user profile into lifecycle-aware State holders. It passes the holders themselves, not
 * their values, down through bodyContent, pageContent and convocatoriaDetailContent, so each value
 * is read in the scope that uses it. Screen-local choices live in rememberSaveable MutableStates
 * that children write through small helpers: which DetailSheet is open, which name conflict is
 * being renamed, and whether the priority group sheet is open. Those states then drive the
 * overlays drawn after the page: DetailSheets, the rename sheet and the priority group sheet.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelScreen
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.CreationExtras
import com.tellarex.app.AppContainer
import com.tellarex.app.ui.components.LocalOnePadelManualEntryContext
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ManualEntryContext
import androidx.compose.runtime.produceState
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.RemoteNameConflictMember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.tellarex.app.R
import com.tellarex.app.feature.live.LiveMyCourtCard
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.live.LiveMyCourt
import com.tellarex.core.live.LiveSnapshot
import java.time.Instant
import androidx.compose.runtime.remember
import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaPerson
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.engine.PersonID
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import com.tellarex.app.platform.round.OnePadelAlertsPromptContext
import com.tellarex.app.platform.round.OnePadelAlertsPrompt
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.series.OpenRetaMissingPlayersRule
import com.tellarex.core.series.OpenRetaPublishModel
import com.tellarex.core.live.LiveReaderState

/**
 * Screen entry point; the callbacks carry navigation out of the screen, and onShowResult defaults
 * to a no-op so callers that do not route to results can leave it out.
 */
@Composable
fun ConvocatoriaDetailScreen(
    route: ConvocatoriaRoute,
    onBack: () -> Unit,
    onStartedTournament: () -> Unit,
    onOpenTournament: (String) -> Unit,
    onDeleted: () -> Unit,
    onFollowLive: (String, Boolean) -> Unit,
    onShowResult: (String) -> Unit = {},
) {
    val container = rememberAppContainer()
    // The key includes the occurrence id, so two occurrences under the same ViewModelStoreOwner
    // get separate models. The factory lambda runs only when no model exists yet for that key, so
    // recompositions and configuration changes reuse the same instance.
    val model: ConvocatoriaDetailViewModel = viewModel(
        key = "convocatoria.${route.occurrenceId}",
    ) { route.createViewModel(container, this) }
    val texts = rememberConvocatoriaTexts()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes afterwards; the State keeps its last value in between.
    val state = model.state.collectAsStateWithLifecycle()
    val facts = model.facts.collectAsStateWithLifecycle()
    val currentTime = model.currentTime.collectAsStateWithLifecycle()
    val refreshing = model.refreshing.collectAsStateWithLifecycle()
    val live = model.live.collectAsStateWithLifecycle()
    val profile = container.profiles.profile.collectAsStateWithLifecycle()
    // The open sheet survives configuration changes. The MutableState itself is handed to children
    // so that menu items and buttons can open a sheet by writing to it.
    val sheetState = rememberSaveable { mutableStateOf(DetailSheet.None) }
    var sheet by sheetState
    // Holds the nameKey of the name conflict whose rename sheet is open; null means no rename
    // sheet.
    val selectedNameKeyState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedNameKey by selectedNameKeyState
    val publish = model.publish.collectAsStateWithLifecycle()
    val publishState = model.publishState.collectAsStateWithLifecycle()
    // Sheet used wherever the venue or date must be edited (the missing-players hint, the publish
    // section's venue action, the details section): recurring convocatorias open the series
    // editor, single ones the date editor.
    val editSheet = if (facts.value.isRecurring) DetailSheet.EditSeries else DetailSheet.EditDate
    // Becomes the showOpenReta flag. Example: an organizer looking at a scheduled date that has
    // already passed gets false, so neither the missing-players hint nor the publish section is
    // drawn.
    val canPublish = publish.value != null &&
        facts.value.isOrganizer &&
        facts.value.isScheduled &&
        !facts.value.isPastDate
    // True while the priority group sheet is shown; it is set by the priority section and by a
    // successful setPriority, and cleared by the sheet's dismiss.
    val priorityGroupOpenState = rememberSaveable { mutableStateOf(false) }
    var priorityGroupOpen by priorityGroupOpenState
    val priorityCount = model.priorityCount.collectAsStateWithLifecycle()

    // The effect is keyed on the combined flag, so it restarts whenever the flag flips and also
    // runs on first composition. The check inside keeps a flip to false from refreshing; only a
    // change to true triggers refreshPriorityCount.
    LaunchedEffect(facts.value.isOrganizer && facts.value.priorityEnabled) {
        if (facts.value.isOrganizer && facts.value.priorityEnabled)
            model.refreshPriorityCount()
    }

    // Runs once each time the screen enters composition. The model outlives that, so coming back
    // to the screen calls load() again on the same model.
    LaunchedEffect(Unit) {
        model.load()
    }

    // Tournament of the current user started from this occurrence, if any; its id drives the
    // result effect below.
    val startedTournament = state.value.myTournamentForOccurrence
    val startedTournamentId = startedTournament?.tournament?.id

    // Shows the result as soon as the occurrence has a tournament of the current user.
    LaunchedEffect(startedTournamentId) {
        // Keyed on the id, so onShowResult fires once per distinct id, including on first
        // composition when the id is already known.
        if (startedTournamentId != null) onShowResult(startedTournamentId)
    }

    // The title falls back to the route's title while the facts name is still empty, for example
    // before the first load.
    OnePadelScreen(
        title = facts.value.name.name.ifEmpty { route.title },
        onBack = onBack,
        actions = { actionsContent(texts, sheetState, facts, state) },
    ) { padding ->
        bodyContent(
            state, facts, model, refreshing, texts,
            sheetState,
            onStartedTournament,
            onFollowLive,
            route,
            canPublish,
            editSheet,
            selectedNameKeyState,
            priorityCount,
            priorityGroupOpenState,
            currentTime,
            live,
            profile,
            publishState,
            publish,
            onOpenTournament,
            padding,
        )
    }

    // Drawn only while the flag is set and the viewer is an organizer; if organizer status drops,
    // the sheet disappears even though the flag stays true.
    if (priorityGroupOpen && facts.value.isOrganizer) {
        ConvocatoriaPriorityGroupSheet(
            load = model::priorityPeople,
            setMember = model::setPriorityMember,
            search = model::searchAccounts,
            texts = texts,
            onCountChange = model::priorityCountChanged,
            onDismiss = { priorityGroupOpen = false },
        )
    }

    // Drawn after the page so the sheet sits above it; onStarted navigates only when
    // startTournament() returns true.
    DetailSheets(
        sheet = sheet,
        model = model,
        state = state.value,
        facts = facts.value,
        texts = texts,
        onDeleted = onDeleted,
        onStarted = { if (model.startTournament()) onStartedTournament() },
        onClose = { sheet = DetailSheet.None },
    )

    // Copied into a local val so the null checks below work on a stable value instead of the
    // delegated property.
    val nameKey = selectedNameKey
    val selectedConflict = state.value.nameConflicts.firstOrNull { it.nameKey == nameKey }
    val manualMember = selectedConflict?.manualMember
    val manualEntryUuid = manualMember?.manualEntryUuid
    // The rename sheet needs a conflict that still exists in state, has a manual member, and has a
    // manualEntryUuid. If the conflict leaves the list, the sheet disappears even while
    // selectedNameKey is still set.
    if (manualMember != null && manualEntryUuid != null) {
        ConvocatoriaRenameSheet(
            originalName = manualMember.displayName,
            isSaving = state.value.isRenamingManualEntry,
            error = state.value.renameError,
            texts = texts,
            preview = { name -> renamePreviewAction(model, manualEntryUuid, manualMember, name) },
            canSave = { name -> canRenameAction(model, manualEntryUuid, manualMember, name) },
            onNameChange = model::clearRenameError,
            onSave = { name -> renameAction(model, manualEntryUuid, selectedNameKeyState, name) },
            onDismiss = { selectedNameKey = null },
        )
    }
}

/**
 * Copies occurrenceId, shareToken, title and isOrganizer from the navigation route into the core
 * route the model is built from.
 */
private fun ConvocatoriaRoute.createViewModel(container: AppContainer, extras: CreationExtras): ConvocatoriaDetailViewModel =
    ConvocatoriaDetailViewModel(
        container = container,
        route = com.tellarex.core.series.ConvocatoriaRoute(
            occurrenceId = occurrenceId,
            shareToken = shareToken,
            title = title,
            isOrganizer = isOrganizer,
        ),
    )

private fun readSheet(state: MutableState<DetailSheet>): DetailSheet = state.value
private fun readText(state: MutableState<String>): String = state.value
/**
 * Lets plain callbacks such as setPriorityAction open or close the priority group sheet.
 */
private fun setPriorityOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Top bar actions: the manage menu, shown to organizers only.
@Composable
private fun RowScope.actionsContent(
    texts: ConvocatoriaTexts,
    sheetState: MutableState<DetailSheet>,
    factsState: State<ConvocatoriaDetailFacts>,
    storeState: State<ConvocatoriaDetailStore.State>,
) {
    if (factsState.value.isOrganizer) {
        // ready stays false while the store is loading or the series id is unknown, so the menu
        // can hold back actions that need the series.
        ConvocatoriaManageMenu(
            facts = factsState.value,
            ready = !storeState.value.isLoading && factsState.value.seriesId != null,
            texts = texts,
            open = { sheetState.value = it },
        )
    }
}

// Provides the manual entry context (organizer name, ownership, share link) to the page.
@Composable
private fun bodyContent(
    storeState: State<ConvocatoriaDetailStore.State>,
    factsState: State<ConvocatoriaDetailFacts>,
    model: ConvocatoriaDetailViewModel,
    refreshingState: State<Boolean>,
    texts: ConvocatoriaTexts,
    sheetState: MutableState<DetailSheet>,
    onStartTournament: () -> Unit,
    onOpenRoute: (String, Boolean) -> Unit,
    route: ConvocatoriaRoute,
    showOpenReta: Boolean,
    editSheet: DetailSheet,
    conflictNameKeyState: MutableState<String?>,
    priorityState: State<Int?>,
    openPriorityState: MutableState<Boolean>,
    nowState: State<Instant>,
    liveState: State<LiveReaderState>,
    profileState: State<UserProfile?>,
    publishStatusState: State<OpenRetaPublishModel.State?>,
    publishModelState: State<OpenRetaPublishModel?>,
    onResultRoute: (String) -> Unit,
    padding: PaddingValues,
) {
    // shareUrl is filled only for organizers; takeIf yields null otherwise, so other viewers get
    // no link even when an invite exists.
    CompositionLocalProvider(
        LocalOnePadelManualEntryContext provides ManualEntryContext(
            organizerFirstName = storeState.value.occurrenceOrganizer?.firstName,
            viewerIsOrganizer = factsState.value.isOrganizer,
            shareUrl = factsState.value.invite?.linkText.takeIf { factsState.value.isOrganizer },
        ),
    ) {
        // The detail column is passed as a ColumnScope lambda, so its contents are laid out
        // directly inside the page column.
        pageContent(model, refreshingState, padding) {
            convocatoriaDetailContent(texts, sheetState, model, factsState, onStartTournament, onOpenRoute, route, showOpenReta, editSheet, conflictNameKeyState, priorityState, openPriorityState, storeState, nowState, liveState, profileState, publishStatusState, publishModelState, onResultRoute)
        }
    }
}

// Full-size pull-to-refresh box around the page column.
@Composable
private fun pageContent(
    model: ConvocatoriaDetailViewModel,
    refreshingState: State<Boolean>,
    padding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The refresh indicator follows the model's refreshing flow rather than local state, so it
    // stays up until the model reports the refresh finished.
    PullToRefreshBox(
        isRefreshing = refreshingState.value,
        onRefresh = model::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // 22dp is the vertical gap between every top-level section of the detail column.
        OnePadelPage(padding = padding, spacing = 22.dp) {
            content()
        }
    }
}

/**
 * Reads the facts at click time and passes the current isFollowing, so the model gets the value
 * being toggled away from.
 */
private fun toggleFollowAction(model: ConvocatoriaDetailViewModel, state: State<ConvocatoriaDetailFacts>) =
    model.toggleFollow(detailFacts(state).isFollowing)

/**
 * Opens live follow for this occurrence and always passes false as the second argument.
 */
private fun invokeRouteOccurrence(block: (String, Boolean) -> Unit, route: ConvocatoriaRoute) =
    block(route.occurrenceId, false)

// Publishes a run when the venue has a coordinate, otherwise opens the given sheet.
private fun missingPlayersAction(
    model: ConvocatoriaDetailViewModel,
    sheet: DetailSheet,
    state: State<ConvocatoriaDetailFacts>,
    sheetState: MutableState<DetailSheet>
) =
    if (detailFacts(state).site.venue?.coordinate != null) {
        // The venue coordinate is already known, so the run is published straight away with
        // ::publishAnnouncement as its announcement builder.
        model.publishRun(::publishAnnouncement)
    } else {
        // Without a coordinate, the caller-supplied editSheet (series or date editor) opens so the
        // venue can be set first.
        setDetailSheet(sheetState, sheet)
    }

/**
 * Used for the publish section's venue action; opens the same edit sheet the missing-players hint
 * falls back to.
 */
private fun publishSheetAction(sheet: DetailSheet, state: MutableState<DetailSheet>) = setDetailSheet(state, sheet)

/**
 * success is compared to true, so a null result counts as failure. The priority count is read at
 * callback time, not at composition. Example: success true and the count still null opens the
 * priority group sheet; success null calls done(false) and opens nothing.
 */
private fun setPriorityAction(
    model: ConvocatoriaDetailViewModel,
    state: State<Int?>,
    confirmState: MutableState<Boolean>,
    priority: Boolean,
    done: (Boolean) -> Unit
) = model.setPriority(priority) { success ->
    done(success == true)
    if (success == true && detailPriorityValue(state) == null) {
        setPriorityOpen(confirmState, true)
    }
}

/**
 * Opens the edit sheet from the details section's add action.
 */
private fun detailsSheetAction(sheet: DetailSheet, state: MutableState<DetailSheet>) = setDetailSheet(state, sheet)

/**
 * Passes the member's current displayName as the old name, so the model can judge the new name
 * against it.
 */
private fun renamePreviewAction(
    model: ConvocatoriaDetailViewModel,
    id: String,
    member: RemoteNameConflictMember,
    newName: String
): OccurrenceManualEntryRule? = model.renamePreview(id, member.displayName, newName)

private fun canRenameAction(
    model: ConvocatoriaDetailViewModel,
    id: String,
    member: RemoteNameConflictMember,
    newName: String
) = model.canRename(id, member.displayName, newName)

/**
 * The model receives a completion callback that clears selectedNameKey, which removes the rename
 * sheet.
 */
private fun renameAction(model: ConvocatoriaDetailViewModel, id: String, state: MutableState<String?>, name: String) =
    model.rename(id, name) { setConflictNameKey(state, null) }

// True only when a wear sender exists and reports a reachable watch.
@Composable
private fun rememberWatchCanFollow(): Boolean {
    // The container is remembered, so the same sender object is seen across recompositions.
    val container = rememberAppContainer()
    // Without a wear sender, nothing is queried and the result is false.
    val follow = container.wearLiveFollow ?: return false
    // Starts at false and runs hasReachableWatch in a coroutine keyed on the sender. The note
    // stays hidden until that call returns true, and the query restarts if the sender changes.
    val reachable = produceState(false, follow) {
        value = follow.hasReachableWatch()
    }
    return watchCanFollowValue(reachable)
}

// Lays out the follow bell, place, invite, start and live controls of a convocatoria.
@Composable
private fun DetailActions(
    facts: ConvocatoriaDetailFacts,
    isBusy: Boolean,
    now: Instant,
    texts: ConvocatoriaTexts,
    organizerName: String?,
    snapshot: LiveSnapshot?,
    myCourt: LiveMyCourt?,
    onLeave: () -> Unit,
    onJoin: () -> Unit,
    onToggleFollow: () -> Unit,
    onStart: () -> Unit,
    onFollowLive: () -> Unit,
    onInvitePeople: (() -> Unit)?,
    onDecline: () -> Unit,
) {
    // Short layout for viewers with neither a place control nor an invite: an optional past-date
    // label and the bell with its note, then an early return.
    if (!facts.hasPlaceOrInviteActions) {
        if (facts.isPastDate) {
            OnePadelStatusLabel(
                text = stringResource(R.string.convocatoria_date_passed),
                icon = Icons.Rounded.Schedule,
                kind = OnePadelStatusKind.Neutral,
                modifier = Modifier.testTag("convocatoria.past")
            )
        }
        // Without place or invite actions only the past-date label and the follow bell show.
        if (facts.showsFollowBell) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ConvocatoriaFollowBell(facts.isFollowing, isBusy, texts, onToggleFollow)
                // The third argument false sets this note apart from the one drawn at the end of
                // the full layout.
                ConvocatoriaFollowNote(facts.isFollowing, texts, false)
            }
        }
        return
    }

    // Large accessibility text stacks the controls vertically instead of letting them share a
    // wrapping row.
    val accessibilityTextSize = isAccessibilityTextSize()
    val invite = facts.invite
    // Defined once as composable lambdas so the same follow and invite content can be placed in
    // either layout branch.
    val followContent = @Composable {
        ActionFollowBell(facts, isBusy, texts, onToggleFollow)
    }
    val inviteContent = @Composable {
        ActionInviteButton(invite, onInvitePeople, facts, accessibilityTextSize, texts)
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Stacked order is place control, invite, bell, with no pending-invite special case.
        if (accessibilityTextSize) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ConvocatoriaPlaceControl(
                    control = facts.placeControl,
                    now = now,
                    isBusy = isBusy,
                    texts = texts,
                    onLeave = onLeave,
                    onJoin = onJoin,
                    onDecline = onDecline,
                )
                inviteContent()
                followContent()
            }
        } else {
            // A pending invite puts the place control above the row instead of inside it.
            if (facts.hasPendingInvite) {
                ConvocatoriaPlaceControl(
                    control = facts.placeControl,
                    now = now,
                    isBusy = isBusy,
                    texts = texts,
                    onLeave = onLeave,
                    onJoin = onJoin,
                    onDecline = onDecline,
                )
            }
            // Items wrap onto new rows as needed; the place control's weight(1f) lets it take the
            // width the invite and bell leave in its row.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                if (!facts.hasPendingInvite) {
                    ConvocatoriaPlaceControl(
                        control = facts.placeControl,
                        now = now,
                        isBusy = isBusy,
                        texts = texts,
                        onLeave = onLeave,
                        onJoin = onJoin,
                        modifier = Modifier.weight(1f),
                        onDecline = onDecline,
                    )
                }
                inviteContent()
                followContent()
            }
        }

        // Copied to a local so the null check below smart-casts for the countdown call.
        val startsAt = facts.startsAt
        // Organisers get the start controls; everyone else the start notice and their court.
        if (facts.isOrganizer) {
            // The countdown takes precedence: the start control appears only when no countdown is
            // shown, or when startsAt is null.
            if (facts.showsStartCountdown && startsAt != null) {
                ConvocatoriaStartCountdownButton(
                    startsAt = startsAt,
                    texts = texts,
                    testTag = "convocatoria.startCountdown",
                )
            } else if (facts.showsStart) {
                ConvocatoriaStartControl(facts.startAvailability, texts, onStart)
            }
        } else {
            // Tells the notice whether a live snapshot exists and who organizes, so it can word
            // the start state for a non-organizer.
            ConvocatoriaStartNoticeLine(startsAt, facts.isScheduled, snapshot != null, organizerName, texts, tagPrefix = "convocatoria")
            // The court card needs all three: a place, a live snapshot, and a court matched to
            // this user.
            if (facts.myPlace != null && snapshot != null && myCourt != null) {
                LiveMyCourtCard(snapshot, myCourt, "convocatoria", onFollowLive)
            }
        }

        // Shown for organizers and participants alike whenever the facts allow live follow.
        if (facts.showsLiveFollow) {
            ConvocatoriaLiveFollowButton(texts, onFollowLive)
        }

        // The watch note shows for a confirmed place reading live when the watch can follow.
        val watchCanFollow = facts.myPlace == ConvocatoriaDetailFacts.MyPlace.CONFIRMED &&
                facts.readsLive &&
                rememberWatchCanFollow()
        // Because of the short-circuit, rememberWatchCanFollow enters composition and queries the
        // watch only after the place is confirmed and live reading is on.
        if (watchCanFollow) {
            Text(
                text = texts.string(
                    R.string.convocatoria_follow_live_watch_note_auto,
                    texts.string(R.string.common_term_one)
                ),
                style = MaterialTheme.typography.bodySmall,
                color = OnePadelTheme.colors.content.secondary,
                modifier = Modifier.testTag("convocatoria.followLive.watchNote"),
            )
        }

        // Bell note for the full layout, placed last under the start and live controls.
        if (facts.showsFollowBell) {
            ConvocatoriaFollowNote(facts.isFollowing, texts)
        }
    }
}

// Follow bell and invite button of the actions row, and the roster section with its manual-entry add row.
@Composable
private fun ActionFollowBell(
    facts: ConvocatoriaDetailFacts,
    isBusy: Boolean,
    texts: ConvocatoriaTexts,
    onToggleFollow: () -> Unit,
) {
    // Draws nothing when the bell is hidden, so the slot collapses in both layouts.
    if (facts.showsFollowBell) {
        ConvocatoriaFollowBell(
            following = facts.isFollowing,
            isBusy = isBusy,
            texts = texts,
            onClick = onToggleFollow,
        )
    }
}

/**
 * Drawn when there is an invite or an invite callback. Without an invite, message and link are
 * empty strings, and the button relies on onInvitePeople.
 */
@Composable
private fun ActionInviteButton(
    invite: ConvocatoriaInvite?,
    onInvitePeople: (() -> Unit)?,
    facts: ConvocatoriaDetailFacts,
    compact: Boolean,
    texts: ConvocatoriaTexts,
) {
    if (invite != null || onInvitePeople != null) {
        val message = invite?.let {
            texts.inviteMessage(
                title = facts.name.name,
                startsAt = facts.startsAt,
                link = it.linkText,
            )
        } ?: ""
        ConvocatoriaInviteButton(
            message = message,
            link = invite?.linkText.orEmpty(),
            subject = facts.name.name,
            compact = compact,
            texts = texts,
            onInvitePeople = onInvitePeople,
        )
    }
}

/**
 * Roster list for organizers, with the add row as trailing content when entries may be added.
 */
@Composable
private fun RosterSection(
    model: ConvocatoriaDetailViewModel,
    state: ConvocatoriaDetailStore.State,
    facts: ConvocatoriaDetailFacts,
    texts: ConvocatoriaTexts,
) {
    // Unknown capacity counts as not full; only an explicit isFull true disables adding.
    val capacityFull = facts.capacity?.isFull == true
    // remember(model) keeps the same function reference across recompositions, so the roster sees
    // a stable onRemove instead of a new bound reference each time.
    val onRemoveEntry = remember(model) { model::removeManualEntry }

    ConvocatoriaRosterSection(
        roster = state.occurrenceRoster,
        isLoading = state.isLoading,
        canEdit = facts.canEditRoster,
        isFull = capacityFull,
        removingIds = state.removingManualEntryIds,
        texts = texts,
        onRemove = onRemoveEntry,
        ownRegistrationId = state.myRegistration?.id,
    ) {
        // The add row appears only when the facts allow adding; the roster itself shows either
        // way.
        if (facts.canAddToRoster) {
            // Position the next manual entry would take in the roster.
            val nextNumber = state.occurrenceRoster.size + 1
            // The preview, save check, suggestion and error-clearing callbacks are remembered per
            // model for the same stability as onRemove.
            val preview = remember(model) { model::manualEntryPreview }
            val canSave = remember(model) { model::canAddManualEntry }
            val suggestions = remember(model) { model::manualEntrySuggestions }
            val onDismissError = remember(model) { model::clearManualEntryError }
            // Adapts the row's (name, person, onAdded) callback to addManualEntry, passing the
            // chosen person's id or null for a plain typed name.
            val onAddEntry = remember(model) {
                { name: String, person: ConvocatoriaPerson?, onAdded: () -> Unit ->
                    model.addManualEntry(name, person?.id, onAdded)
                }
            }
            ConvocatoriaRosterAddRow(
                nextNumber = nextNumber,
                isFull = capacityFull,
                isSaving = state.isSavingManualEntry,
                error = state.manualEntryError,
                texts = texts,
                preview = preview,
                canSave = canSave,
                suggestions = suggestions,
                onClearError = onDismissError,
                onAdd = onAddEntry,
            )
        }
    }
}

// Picks and shows the sheet for the current DetailSheet; sheets that cannot be
// shown (no draft, no series) close themselves right away.
@Composable
private fun DetailSheets(
    sheet: DetailSheet,
    model: ConvocatoriaDetailViewModel,
    state: ConvocatoriaDetailStore.State,
    facts: ConvocatoriaDetailFacts,
    texts: ConvocatoriaTexts,
    onDeleted: () -> Unit,
    onStarted: () -> Unit,
    onClose: () -> Unit,
) {
    when (sheet) {
        DetailSheet.None -> Unit
        // The message compares startsAt with Instant.now() taken at composition, not with the
        // model's clock.
        DetailSheet.ConfirmPlayNow -> ConvocatoriaActionSheet(
            title = texts.string(R.string.convocatoria_play_now_title, texts.string(R.string.common_term_one)),
            message = texts.playNowMessage(facts.startsAt, Instant.now()),
            actions = listOf(
                ConvocatoriaSheetAction(
                    title = texts.string(R.string.convocatoria_play_now_confirm),
                    onClick = onStarted,
                ),
            ),
            onDismiss = onClose,
            testTag = "convocatoria.playNow",
        )
        // The decline sheet names the pending inviters and the organizer's first name; the decline
        // itself goes to the model.
        DetailSheet.ConfirmDecline -> ConvocatoriaDeclineConfirmation(
            inviters = facts.pendingInviters,
            organizer = state.occurrenceOrganizer?.firstName,
            texts = texts,
            onDecline = model::declineInvite,
            onDismiss = onClose,
        )
        // Marked destructive so the leave action is styled as one; dismissing only closes the
        // sheet.
        DetailSheet.ConfirmLeave -> ConvocatoriaActionSheet(
            title = texts.string(R.string.convocatoria_leave_question),
            message = texts.string(R.string.convocatoria_leave_message),
            actions = listOf(
                ConvocatoriaSheetAction(
                    title = texts.string(R.string.convocatoria_leave),
                    destructive = true,
                    onClick = model::leave,
                ),
            ),
            onDismiss = onClose,
        )
        DetailSheet.EditDate -> {
            // Both remembers have no key, so the draft and place search are taken once when the
            // sheet enters composition; later state changes do not rebuild them until the sheet
            // closes.
            val draft = remember { model.dateDraft() }
            val placeSearch = remember { model.placeSearch() }
            // A null draft means nothing can be edited; the effect resets the sheet to None after
            // composition instead of writing state during it.
            if (draft == null) {
                LaunchedEffect(Unit) { onClose() }
            } else {
                ConvocatoriaEditDateSheet(
                    title = texts.string(
                        when {
                            // Example: a recurring convocatoria opened on its next date gets the
                            // edit-next-date title; any other recurring date gets edit-this-date.
                            !facts.isRecurring -> R.string.convocatoria_menu_edit
                            facts.isNextDate -> R.string.convocatoria_menu_edit_next_date
                            else -> R.string.convocatoria_menu_edit_this_date
                        },
                    ),
                    initial = draft,
                    preview = state.demotionPreview,
                    search = placeSearch,
                    isSaving = state.isLoading,
                    error = state.error,
                    texts = texts,
                    onCapacityChange = model::previewDemotions,
                    onSave = { date ->
                        model.saveDate(date, onSaved = onClose)
                    },
                    onDismiss = {
                        model.clearDemotionPreview()
                        onClose()
                    },
                )
            }
        }
        // Same pattern as the date editor: draft taken once, and a null draft closes the sheet.
        DetailSheet.EditSeries -> {
            val draft = remember { model.seriesDraft() }
            val placeSearch = remember { model.placeSearch() }
            if (draft == null) {
                LaunchedEffect(Unit) { onClose() }
            } else {
                ConvocatoriaEditSeriesSheet(
                    initial = draft,
                    search = placeSearch,
                    isSaving = state.isLoading,
                    error = state.error,
                    texts = texts,
                    onSave = { series ->
                        model.saveSeries(series, onSaved = onClose)
                    },
                    onDismiss = onClose,
                )
            }
        }
        // The new-date draft is remembered when the sheet opens; saving goes straight to addDate,
        // and this sheet is not closed from here.
        DetailSheet.AddDate -> ConvocatoriaAddDateSheet(
            seriesTitle = facts.name.name,
            initial = remember { model.newDateDraft() },
            texts = texts,
            onSave = model::addDate,
            onDismiss = onClose,
        )
        // After cancelling, the model receives onDeleted, so leaving the screen is left to the
        // model.
        DetailSheet.ConfirmCancelDate -> ConvocatoriaCancelDateConfirmation(
            facts = facts,
            texts = texts,
            onConfirm = { model.cancelDate(onDeleted) },
            onDismiss = onClose,
        )
        // The summary arrives through state after onAppear asks the model to load it.
        DetailSheet.ConfirmDeleteSeries -> ConvocatoriaDeleteSeriesConfirmation(
            facts = facts,
            summary = state.deletionSummary,
            texts = texts,
            onAppear = model::loadDeletionSummary,
            onConfirm = { model.deleteSeries(onDeleted) },
            onDismiss = onClose,
        )
        // The single-date confirmation also calls deleteSeries, differing from the series one only
        // in its sheet content.
        DetailSheet.ConfirmDeleteOnce -> ConvocatoriaDeleteOnceConfirmation(
            facts = facts,
            texts = texts,
            onConfirm = { model.deleteSeries(onDeleted) },
            onDismiss = onClose,
        )
        // Inviting needs a series id; without one the sheet closes itself.
        DetailSheet.Invite -> {
            val seriesId = facts.seriesId
            if (seriesId == null) {
                LaunchedEffect(Unit) { onClose() }
            } else {
                val invite = facts.invite
                val message = invite?.let {
                    texts.inviteMessage(facts.name.name, facts.startsAt, it.linkText)
                }
                val shareText = invite?.linkText
                val rosterName = facts.name.name
                // Faces may be null and count as empty. Face ids are canonicalized, and those
                // canonicalUuid rejects are dropped, as are roster entries without a person.
                val occurrenceFaces = state.occurrenceFaces
                val occurrenceRoster = state.occurrenceRoster
                // People already on this date, from faces and roster, are left out of the invite list.
                val alreadyInIds = remember(occurrenceFaces, occurrenceRoster) {
                    (occurrenceFaces.orEmpty()
                        .mapNotNull { canonicalUuid(it.personId)?.let(::PersonID) } +
                        occurrenceRoster.mapNotNull(RemoteOccurrenceRosterEntry::person))
                        .toSet()
                }
                // alreadyIn is a Set, so someone present in both faces and roster counts once, and
                // it is recomputed only when either list changes.
                ConvocatoriaInviteSheet(
                    occurrenceId = model.occurrenceId,
                    shareMessage = message,
                    shareLink = shareText,
                    subject = rosterName,
                    texts = texts,
                    onDismiss = onClose,
                    alreadyIn = alreadyInIds,
                    offersSeriesInvite = facts.offersSeriesInvite,
                )
            }
        }
    }
}

// Column body of the convocatoria detail screen: status labels, header card, action row,
// roster, publish, priority, invitation, details and result sections.
@Composable
private fun ColumnScope.convocatoriaDetailContent(
    texts: ConvocatoriaTexts,
    sheetState: MutableState<DetailSheet>,
    model: ConvocatoriaDetailViewModel,
    factsState: State<ConvocatoriaDetailFacts>,
    onStartTournament: () -> Unit,
    onOpenRoute: (String, Boolean) -> Unit,
    route: ConvocatoriaRoute,
    showOpenReta: Boolean,
    editSheet: DetailSheet,
    conflictNameKeyState: MutableState<String?>,
    priorityState: State<Int?>,
    openPriorityState: MutableState<Boolean>,
    storeState: State<ConvocatoriaDetailStore.State>,
    nowState: State<Instant>,
    liveState: State<LiveReaderState>,
    profileState: State<UserProfile?>,
    publishStatusState: State<OpenRetaPublishModel.State?>,
    publishModelState: State<OpenRetaPublishModel?>,
    onResultRoute: (String) -> Unit,
) {
    // The store state is read once here and shared by the sections below.
    val detailState = detailStoreState(storeState)
    detailState.error?.let { error ->
        OnePadelStatusLabel(
            text = texts.error(error),
            icon = Icons.Rounded.Warning,
            kind = OnePadelStatusKind.Error,
            modifier = Modifier.testTag("convocatoria.error"),
        )
    }
    // Each conflict kind gets its own warning label, and zero counts draw nothing. Example: 3
    // capacity conflicts select the plural form for 3 and pass 3 as the format argument.
    detailState.seriesNotice?.let { notice ->
        if (notice.capacityConflicts > 0) {
            OnePadelStatusLabel(
                text = texts.quantity(R.plurals.convocatoria_series_capacity_conflicts, notice.capacityConflicts, notice.capacityConflicts),
                icon = Icons.Rounded.Info,
                kind = OnePadelStatusKind.Warning,
                modifier = Modifier.testTag("convocatoria.seriesNotice"),
            )
        }
        if (notice.weekdayConflicts > 0) {
            OnePadelStatusLabel(
                text =
                    texts.quantity(
                        R.plurals.convocatoria_series_weekday_conflicts,
                        notice.weekdayConflicts,
                        notice.weekdayConflicts,
                    ),
                icon = Icons.Rounded.Info,
                kind = OnePadelStatusKind.Warning,
                modifier = Modifier.testTag("convocatoria.seriesNotice.weekday"),
            )
        }
    }
    // Header card with the same clock value as the action row, so both show the same time-based
    // state.
    ConvocatoriaHeaderCard(
        facts = detailFacts(factsState),
        state = detailState,
        now = detailInstant(nowState),
        texts = texts,
    )

    // Null when no live snapshot exists; the court lookup and the start notice both key off it.
    val liveSnapshot = detailLiveState(liveState).snapshot
    // The court is matched by the profile's raw person id and its name; with no profile both are
    // null.
    DetailActions(
        facts = detailFacts(factsState),
        isBusy = detailState.isLoading,
        now = detailInstant(nowState),
        texts = texts,
        organizerName = detailState.occurrenceOrganizer?.firstName,
        snapshot = liveSnapshot,
        myCourt = liveSnapshot?.let { snapshot -> LiveMyCourt.find(snapshot, personId = detailProfile(profileState)?.personID?.rawValue, name = detailProfile(profileState)?.name) },
        onLeave = { setDetailSheet(sheetState, DetailSheet.ConfirmLeave) },
        onJoin = model::join,
        onToggleFollow = { toggleFollowAction(model, factsState) },
        onStart = {
            // Navigates only after the model confirms the tournament started.
            if (model.startTournament()) {
                onStartTournament()
            }
        },
        onFollowLive = { invokeRouteOccurrence(onOpenRoute, route) },
        onInvitePeople = if (detailFacts(factsState).canInvitePeople) { { setDetailSheet(sheetState, DetailSheet.Invite) } } else { null },
        onDecline = { setDetailSheet(sheetState, DetailSheet.ConfirmDecline) },
    )
    // An unknown publish status (null) counts as announced, as does an open run or an open series.
    val publishSnapshot = detailPublishStatus(publishStatusState)
    val publishOpen = publishSnapshot == null || publishSnapshot.isOpen || publishSnapshot.isSeriesOpen
    // The hint needs both the screen-level canPublish flag and the missing-players rule over free
    // places, start time, announcement and clock.
    if (showOpenReta && OpenRetaMissingPlayersRule.shows(
            missing = detailFacts(factsState).capacity?.free,
            startsAt = detailFacts(factsState).startsAt,
            isAnnounced = publishOpen,
            now = detailInstant(nowState),
        )
    ) {
        // Free places default to 0 when capacity is unknown; the rule above has already decided
        // the hint shows.
        OpenRetaMissingPlayersHint(
            missing = detailFacts(factsState).capacity?.free ?: 0,
            texts = texts,
            onAnnounce = {
                missingPlayersAction(model, editSheet, factsState, sheetState)
            },
        )
    }
    // Shown to any viewer whose facts call for it, with the Joined prompt context.
    if (detailFacts(factsState).showsAlertsPrompt) {
        OnePadelAlertsPrompt(context = OnePadelAlertsPromptContext.Joined)
    }
    // Everything in this block is organizer-only.
    if (detailFacts(factsState).isOrganizer) {
        // Name conflicts are offered only when the roster is editable and at least one conflict
        // exists; Rename only stores the nameKey, which opens the rename sheet at screen level.
        if (detailFacts(factsState).canEditRoster && detailState.nameConflicts.isNotEmpty()) {
            ConvocatoriaNameConflictSection(
                conflicts = detailState.nameConflicts,
                resolvingIds = detailState.resolvingConflictIds,
                texts = texts,
                onSamePerson = model::resolveAsSamePerson,
                onRename = { conflict -> setConflictNameKey(conflictNameKeyState, conflict.nameKey) },
                onMark = model::markHomonyms,
            )
        }
        RosterSection(model, detailState, detailFacts(factsState), texts)
        // The publish section needs both a loaded publish model and the canPublish flag; its venue
        // action opens the edit sheet.
        detailPublishModel(publishModelState)?.takeIf { showOpenReta }?.let { publishModel ->
            OpenRetaPublishSection(
                model = publishModel,
                facts = detailFacts(factsState),
                state = detailState,
                texts = texts,
                run = model::publishRun,
                onLocateVenue = {
                    publishSheetAction(editSheet, sheetState)
                },
            )
        }
        // The toggle is offered only where the facts allow invites limited to the organizer.
        if (detailFacts(factsState).offersInvitesOrganizerOnly) {
            ConvocatoriaInviteOnlyToggle(
                isOn = detailFacts(factsState).invitesOrganizerOnly,
                save = model::setInvitesOrganizerOnly,
            )
        }
        // setPriorityAction may also open the group sheet after a successful save when the count
        // is still unknown.
        if (detailFacts(factsState).offersPriority) {
            ConvocatoriaPrioritySection(
                isOn = detailFacts(factsState).priorityEnabled,
                hasOpening = detailFacts(factsState).hasRegistrationOpening,
                publicOpensAt = detailFacts(factsState).publicOpensAt,
                groupCount = detailPriorityValue(priorityState),
                texts = texts,
                now = detailInstant(nowState),
                save = { priorityEnabled, done ->
                    setPriorityAction(model, priorityState, openPriorityState, priorityEnabled, done)
                },
                onShowGroup = { setPriorityOpen(openPriorityState, true) },
            )
        }
    }
    // Invitations show for anyone when the facts list some; isOrganizer lets the section adjust
    // for organizers.
    if (detailFacts(factsState).shownInvitations.isNotEmpty()) {
        ConvocatoriaInvitationsSection(
            invitations = detailFacts(factsState).shownInvitations,
            isOrganizer = detailFacts(factsState).isOrganizer,
            texts = texts,
        )
    }
    // canAdd needs an editable site and an edit sheet that can open: the series editor for
    // recurring convocatorias, or an editable date otherwise.
    ConvocatoriaDetailsSection(
        site = detailFacts(factsState).site,
        canAdd = detailFacts(factsState).canEditSite && (detailFacts(factsState).isRecurring || detailFacts(factsState).canEditDate),
        texts = texts,
        onAdd = { detailsSheetAction(editSheet, sheetState) },
    )
    // When result exists, let returns Unit (non-null), so the elvis branch runs only when result
    // is null; it then shows the pending notice or nothing, and the expression's value is
    // discarded.
    detailFacts(factsState).result?.let { result ->
        ConvocatoriaResultSection(
            result = result,
            texts = texts,
            onOpenTournament = onResultRoute,
        )
    } ?: if (detailFacts(factsState).showsResultPending) {
        ConvocatoriaResultPending(texts)
    } else {
        null
    }
    // The leaderboard draws only when the store marks it as shown.
    if (detailState.seriesLeaderboard.isShown) {
        ConvocatoriaSeriesLeaderboardSection(
            board = detailState.seriesLeaderboard,
            texts = texts,
        )
    }
}

// Small state-reading and state-writing helpers used by the screen's composables.

private fun detailStoreState(state: State<ConvocatoriaDetailStore.State>): ConvocatoriaDetailStore.State =
    state.value

/**
 * Reading the value during composition subscribes the calling scope, so it recomposes whenever the
 * facts change.
 */
private fun detailFacts(state: State<ConvocatoriaDetailFacts>): ConvocatoriaDetailFacts =
    state.value

private fun detailInstant(state: State<Instant>): Instant =
    state.value

private fun readFlag(state: State<Boolean>): Boolean =
    state.value

private fun detailLiveState(state: State<LiveReaderState>): LiveReaderState =
    state.value

private fun detailProfile(state: State<UserProfile?>): UserProfile? =
    state.value

/**
 * Writing here recomposes the top-level screen, which reads the same state to pick the sheet in
 * DetailSheets.
 */
private fun setDetailSheet(state: MutableState<DetailSheet>, value: DetailSheet) {
    state.value = value
}

/**
 * A non-null key opens the rename sheet for that conflict; null closes it.
 */
private fun setConflictNameKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun detailPublishModel(state: State<OpenRetaPublishModel?>): OpenRetaPublishModel? =
    state.value

private fun detailPublishStatus(state: State<OpenRetaPublishModel.State?>): OpenRetaPublishModel.State? =
    state.value

private fun detailPriorityValue(state: State<Int?>): Int? =
    state.value

/**
 * Reading produceState's value during composition makes the caller recompose once the watch check
 * returns.
 */
private fun watchCanFollowValue(state: State<Boolean>): Boolean =
    state.value
