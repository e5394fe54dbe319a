package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.tellarex.app.R
import com.tellarex.app.platform.round.OnePadelAlertsPromptContext
import com.tellarex.app.platform.round.OnePadelAlertsPrompt
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.core.live.LiveMyCourt
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.OpenRetaMissingPlayersRule
import com.tellarex.core.series.OpenRetaPublishModel
import java.time.Instant

// Column body of the convocatoria detail screen: status labels, header card, action row,
// roster, publish, priority, invitation, details and result sections.
@Composable
private fun ColumnScope.convocatoriaDetailContent(
    texts: ConvocatoriaTexts,
    sheetState: MutableState<DetailSheet?>,
    model: ConvocatoriaDetailViewModel,
    factsState: State<ConvocatoriaDetailFacts>,
    onStartTournament: () -> Unit,
    onOpenRoute: (ConvocatoriaRoute, Boolean) -> Unit,
    route: ConvocatoriaRoute,
    showOpenReta: Boolean,
    sheet: DetailSheet,
    conflictNameKeyState: MutableState<String?>,
    priorityState: State<Int?>,
    openPriorityState: MutableState<Boolean>,
    storeState: State<ConvocatoriaDetailStore.State>,
    nowState: State<Instant>,
    liveState: State<ConvocatoriaLive>,
    profileState: State<UserProfile?>,
    publishStatusState: State<OpenRetaPublishModel.State?>,
    publishModelState: State<OpenRetaPublishModel?>,
    onResultRoute: (ConvocatoriaRoute) -> Unit,
) {
    val detailState = detailStoreState(storeState)
    // The error label comes first, above the series notices and the header card.
    detailState.error?.let { error ->
        OnePadelStatusLabel(
            text = texts.error(error),
            icon = Icons.Rounded.Warning,
            kind = OnePadelStatusKind.Error,
            modifier = Modifier.testTag("convocatoria.error"),
        )
    }
    // Each conflict kind gets its own label and test tag, and shows only when its count is above
    // zero.
    detailState.seriesNotice?.let { notice ->
        if (notice.capacityConflicts > 0) {
            // The count is passed twice: first to choose the plural form, then as the format
            // argument.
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
    ConvocatoriaHeaderCard(
        facts = detailFacts(factsState),
        state = detailState,
        now = detailInstant(nowState),
        texts = texts,
    )

    // The snapshot is read once and shared by the actions row and the court lookup.
    val liveSnapshot = detailLiveState(liveState).snapshot
    DetailActions(
        facts = detailFacts(factsState),
        isLoading = detailState.isLoading,
        now = detailInstant(nowState),
        texts = texts,
        organizerFirstName = detailState.occurrenceOrganizer?.firstName,
        liveSnapshot = liveSnapshot,
        myCourt = liveSnapshot?.let { snapshot -> LiveMyCourt.find(snapshot, myID = detailProfile(profileState)?.personID?.rawValue, myName = detailProfile(profileState)?.name) },
        onLeaveRequest = { setDetailSheet(sheetState, DetailSheet.ConfirmLeave) },
        onLoad = model::load,
        onRetry = { refreshDetail(model, factsState) },
        onStartTournament = {
            // Navigates only after the model confirms the tournament started.
            if (model.startTournament()) {
                onStartTournament()
            }
        },
        onOpenRoute = { navigateRoute(onOpenRoute, route) },
        onInvite = if (detailFacts(factsState).canInvitePeople) { { setDetailSheet(sheetState, DetailSheet.Invite) } } else { null },
        onDeclineRequest = { setDetailSheet(sheetState, DetailSheet.ConfirmDecline) },
    )
    val publishSnapshot = detailPublishStatus(publishStatusState)
    // A missing publish status counts as open, so the missing-players hint can appear before any
    // publish state has loaded.
    val publishOpen = publishSnapshot == null || publishSnapshot.isOpen || publishSnapshot.isSeriesOpen
    if (showOpenReta && OpenRetaMissingPlayersRule.shows(
            freeSpots = detailFacts(factsState).capacity?.free,
            startsAt = detailFacts(factsState).startsAt,
            publishOpen = publishOpen,
            now = detailInstant(nowState),
        )
    ) {
        // When capacity is unknown the hint gets 0 missing players rather than null.
        OpenRetaMissingPlayersHint(
            missingPlayers = detailFacts(factsState).capacity?.free ?: 0,
            texts = texts,
            onAction = {
                missingPlayersAction(model, sheet, factsState, sheetState)
            },
        )
    }
    if (detailFacts(factsState).showsAlertsPrompt) {
        OnePadelAlertsPrompt(context = OnePadelAlertsPromptContext.Joined)
    }
    // Everything in this block, including roster, publish, invite and priority controls, is shown
    // only to the organizer.
    if (detailFacts(factsState).isOrganizer) {
        // Name conflicts are shown only when the roster can be edited and at least one conflict
        // exists.
        if (detailFacts(factsState).canEditRoster && detailState.nameConflicts.isNotEmpty()) {
            ConvocatoriaNameConflictSection(
                conflicts = detailState.nameConflicts,
                resolvingConflictIds = detailState.resolvingConflictIds,
                texts = texts,
                onResolve = model::resolveNameConflict,
                onShowMembers = { conflict -> setConflictNameKey(conflictNameKeyState, conflict.nameKey) },
                onRemoveUnseen = model::removeUnseenMembers,
            )
        }
        RosterSection(model, detailState, detailFacts(factsState), texts)
        // The publish section needs both a publish model and showOpenReta; either one missing
        // hides it.
        detailPublishModel(publishModelState)?.takeIf { showOpenReta }?.let { publishModel ->
            OpenRetaPublishSection(
                model = publishModel,
                facts = detailFacts(factsState),
                state = detailState,
                texts = texts,
                onRefresh = model::refreshPublish,
                onAction = {
                    publishSheetAction(sheet, sheetState)
                },
            )
        }
        if (detailFacts(factsState).offersInvitesOrganizerOnly) {
            ConvocatoriaInviteOnlyToggle(
                invitesOrganizerOnly = detailFacts(factsState).invitesOrganizerOnly,
                onInvitesOrganizerOnlyChange = model::setInvitesOrganizerOnly,
            )
        }
        if (detailFacts(factsState).offersPriority) {
            ConvocatoriaPrioritySection(
                priorityEnabled = detailFacts(factsState).priorityEnabled,
                registrationOpens = detailFacts(factsState).hasRegistrationOpening,
                publicAccessAt = detailFacts(factsState).publicOpensAt,
                delayHours = detailPriorityValue(priorityState),
                texts = texts,
                now = detailInstant(nowState),
                onPriorityChange = { priorityEnabled, delayHours ->
                    priorityAction(model, priorityState, openPriorityState, priorityEnabled, delayHours)
                },
                onOpenRegistration = { setPriorityOpen(openPriorityState, true) },
            )
        }
    }
    // Invitations are shown to every viewer. The organizer flag only changes how the section
    // renders them.
    if (detailFacts(factsState).shownInvitations.isNotEmpty()) {
        ConvocatoriaInvitationsSection(
            invitations = detailFacts(factsState).shownInvitations,
            organizer = detailFacts(factsState).isOrganizer,
            texts = texts,
        )
    }
    // Editing the site needs the site permission plus either a recurring convocatoria or an
    // editable date.
    ConvocatoriaDetailsSection(
        site = detailFacts(factsState).site,
        canEdit = detailFacts(factsState).canEditSite && (detailFacts(factsState).isRecurring || detailFacts(factsState).canEditDate),
        texts = texts,
        onEdit = { detailsSheetAction(sheet, sheetState) },
    )
    // A recorded result always takes precedence; the pending notice shows only when there is no
    // result and the facts ask for it. The trailing null just completes the else branch and is
    // discarded.
    detailFacts(factsState).result?.let { result ->
        ConvocatoriaResultSection(
            result = result,
            texts = texts,
            onResultRouteRequested = onResultRoute,
        )
    } ?: if (detailFacts(factsState).showsResultPending) {
        ConvocatoriaResultPending(texts)
    } else {
        null
    }
    if (detailState.seriesLeaderboard.isShown) {
        ConvocatoriaSeriesLeaderboardSection(
            classification = detailState.seriesLeaderboard,
            texts = texts,
        )
    }
}
