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
    // Keyed by occurrence id, so each occurrence gets its own view model. The factory runs only
    // when none exists yet for that key.
    val model: ConvocatoriaDetailViewModel = viewModel(
        key = "convocatoria.${route.occurrenceId}",
    ) { ConvocatoriaDetailViewModel(container, route) }
    val texts = rememberConvocatoriaTexts()
    val state = model.state.collectAsStateWithLifecycle()
    val facts = model.facts.collectAsStateWithLifecycle()
    val currentTime = model.currentTime.collectAsStateWithLifecycle()
    val refreshing = model.refreshing.collectAsStateWithLifecycle()
    val live = model.live.collectAsStateWithLifecycle()
    val profile = container.profiles.profile.collectAsStateWithLifecycle()
    var sheet by rememberSaveable { mutableStateOf(DetailSheet.None) }
    var selectedNameKey by rememberSaveable { mutableStateOf<String?>(null) }
    val publish = model.publish.collectAsStateWithLifecycle()
    val publishState = model.publishState.collectAsStateWithLifecycle()
    val editSheet = if (facts.value.isRecurring) DetailSheet.EditSeries else DetailSheet.EditDate
    val canPublish = publish.value != null &&
        facts.value.isOrganizer &&
        facts.value.isScheduled &&
        !facts.value.isPastDate
    var priorityGroupOpen by rememberSaveable { mutableStateOf(false) }
    val priorityCount = model.priorityCount.collectAsStateWithLifecycle()

    // Keyed on the combined flag, so the count is refetched each time organizer-with-priority
    // turns on. The effect also launches when the key is false, hence the check inside.
    LaunchedEffect(facts.value.isOrganizer && facts.value.priorityEnabled) {
        if (facts.value.isOrganizer && facts.value.priorityEnabled)
            model.refreshPriorityCount()
    }

    // Unit key loads once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        model.load()
    }

    val startedTournament = state.value.myTournamentForOccurrence
    val startedTournamentId = startedTournament?.tournament?.id

    // Shows the result as soon as the occurrence has a tournament of the current user.
    LaunchedEffect(startedTournamentId) {
        // Fires once per distinct tournament id, not on each recomposition.
        if (startedTournamentId != null) onShowResult(startedTournamentId)
    }

    // The route title is shown until the loaded name is non-empty.
    OnePadelScreen(
        title = facts.value.name.name.ifEmpty { route.title },
        onBack = onBack,
        actions = { detailTopActions(texts, sheet = { sheet }, { sheet = it }, facts, state) },
    ) { padding ->
        detailContent(
            state, facts, model, refreshing, texts,
            sheet = { sheet },
            setSheet = { sheet = it },
            onStartedTournament,
            onFollowLive,
            route,
            canPublish,
            editSheet,
            selectedNameKey = { selectedNameKey },
            setSelectedNameKey = { selectedNameKey = it },
            priorityCount,
            priorityGroupOpen = { priorityGroupOpen },
            setPriorityGroupOpen = { priorityGroupOpen = it },
            currentTime,
            live,
            profile,
            publishState,
            publish,
            onOpenTournament,
            padding,
        )
    }

    // The saved open flag alone is not enough; the sheet is also hidden when the user is not the
    // organizer.
    if (priorityGroupOpen && facts.value.isOrganizer) {
        ConvocatoriaPriorityGroupSheet(
            people = model::priorityPeople,
            setSelected = model::setPriorityMember,
            searchAccounts = model::searchAccounts,
            texts = texts,
            countChange = model::priorityCountChanged,
            close = { priorityGroupOpen = false },
        )
    }

    // Navigation happens only if startTournament reports success.
    DetailSheets(
        sheet = sheet,
        model = model,
        state = state.value,
        facts = facts.value,
        texts = texts,
        onDeleted = onDeleted,
        startTournament = { if (model.startTournament()) onStartedTournament() },
        closeSheet = { sheet = DetailSheet.None },
    )

    // Reads the delegated state once, so the lookup and the sheet below use the same key.
    val nameKey = selectedNameKey
    val selectedConflict = state.value.nameConflicts.firstOrNull { it.nameKey == nameKey }
    val manualMember = selectedConflict?.manualMember
    val manualEntryUuid = manualMember?.manualEntryUuid
    // Only conflicts with a manual member that has an entry uuid can be renamed. Clearing the
    // selection, on close or after a successful save, hides the sheet.
    if (manualMember != null && manualEntryUuid != null) {
        ConvocatoriaRenameSheet(
            initialName = manualMember.displayName,
            saving = state.value.isRenamingManualEntry,
            error = state.value.renameError,
            texts = texts,
            rule = { name -> model.manualEntryRule(manualEntryUuid, manualMember, name) },
            canSave = { name -> model.canRenameManualEntry(manualEntryUuid, manualMember, name) },
            clearError = model::clearRenameError,
            submit = { name -> model.renameManualEntry(manualEntryUuid, name) { selectedNameKey = null } },
            close = { selectedNameKey = null },
        )
    }
}
