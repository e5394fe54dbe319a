/*
 * Drives the setup screen from the organizer's state: the current master page picks one of four
 * steps, and that step picks the title, the back action and which step body is drawn. Back and
 * close both go through one close check. That check either saves the session and leaves at once,
 * or opens a sheet offering save, discard or keep editing.
 */
package com.tellarex.app.feature.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun SetupFlow(onClose: () -> Unit, onStarted: () -> Unit) {
    val container = rememberAppContainer()
    val organizer = container.organizer
    val people = rememberSetupPeople(container)
    // Collected with the lifecycle, so each organizer update recomposes this screen and the step,
    // title and back action are recomputed from the latest state.
    val state by organizer.state.collectAsStateWithLifecycle()
    val step = SetupStep.of(state.currentMasterPage)

    // Saveable so an open close sheet stays open across configuration changes.
    var showCloseSheet by rememberSaveable { mutableStateOf(false) }

    // Format has no earlier step, so back is null there; each other step maps to the organizer
    // call for the step before it, e.g. Rules goes back to the player list.
    val back: (() -> Unit)? = when (step) {
        SetupStep.Format -> null
        SetupStep.Players -> organizer::backToHome
        SetupStep.Rules -> organizer::backToPlayerList
        SetupStep.Review -> organizer::backToConfig
    }

    // Uses the state read in this composition. When no question is needed, the session is saved
    // before onClose so the caller leaves with it stored.
    fun requestClose() {
        if (SetupClose.closesWithoutAsking(state)) {
            organizer.saveActiveSession()
            onClose()
        } else {
            showCloseSheet = true
        }
    }

    val title = stringResource(
        when (step) {
            SetupStep.Format -> R.string.common_setup_step_format
            SetupStep.Players -> R.string.setup_step_players
            SetupStep.Rules -> R.string.setup_step_rules
            SetupStep.Review -> R.string.setup_step_review
        },
    )

    // A system back steps back one step; on the first step it takes the same path as the close button.
    BackHandler(enabled = true) { back?.invoke() ?: requestClose() }

    // The same back action goes to the top bar, so on-screen and system back agree on every step
    // but Format.
    OnePadelScreen(
        title = title,
        onBack = back,
        actions = {
            OnePadelLinkButton(
                text = stringResource(R.string.common_close),
                onClick = ::requestClose,
                modifier = Modifier.testTag("setup.close"),
            )
        },
    ) { padding ->
        when (step) {
            SetupStep.Format -> FormatStep(organizer, state, padding)
            // Only the Players step receives the people list.
            SetupStep.Players -> PlayersStep(organizer, state, people, padding)
            SetupStep.Rules -> RulesStep(organizer, state, padding)
            // Only the Review step gets onStarted, the one way this flow reports a started
            // session.
            SetupStep.Review -> ReviewStep(organizer, state, padding, onStarted)
        }
    }

    // Drawn after the screen and only while the flag is set; every sheet action clears the flag
    // before doing anything else.
    if (showCloseSheet) {
        // Save uses SetupClose.saveForLater, unlike the silent path's saveActiveSession. Discard
        // cancels through the organizer. Both then leave the flow.
        CloseSheet(
            onSave = {
                showCloseSheet = false
                SetupClose.saveForLater(organizer)
                onClose()
            },
            onDiscard = {
                showCloseSheet = false
                organizer.cancelTournament()
                onClose()
            },
            onDismiss = { showCloseSheet = false },
        )
    }
}

/**
 * Sheet shown when closing mid-setup: save for later, discard, or keep editing.
 */
@Composable
private fun CloseSheet(onSave: () -> Unit, onDiscard: () -> Unit, onDismiss: () -> Unit) {
    // Passed as the format argument of the question text below.
    val term = stringResource(R.string.common_term_one)
    OnePadelSheet(onDismiss = onDismiss) {
        // navigationBarsPadding keeps the buttons above the system navigation bar. The test tags
        // name each element for UI tests.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = OnePadelLayout.pageMargin)
                .padding(bottom = 16.dp)
                .testTag("setup.close.dialog"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Marked as a heading so accessibility services can jump straight to the question.
            Text(
                text = stringResource(R.string.setup_close_question, term),
                modifier = Modifier.semantics { heading() },
                color = OnePadelTheme.colors.headers.title,
                style = MaterialTheme.typography.titleLarge,
            )
            OnePadelPrimaryButton(
                text = stringResource(R.string.setup_save_for_later),
                onClick = onSave,
                modifier = Modifier.testTag("setup.close.save"),
            )
            OnePadelSecondaryButton(
                text = stringResource(R.string.setup_discard),
                onClick = onDiscard,
                modifier = Modifier.testTag("setup.close.discard"),
            )
            // Keep editing calls the same onDismiss as swiping the sheet away, so nothing is saved
            // or cancelled.
            OnePadelLinkButton(
                text = stringResource(R.string.setup_keep_editing),
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("setup.close.keep"),
            )
        }
    }
}
