/*
 * Shows the live Court by reading the organizer's state flow from the application container and
 * the alarm player's ringing flow, then drawing exactly one screen for the current master page.
 * Each screen gets the same CourtChrome, which carries the close action, an optional
 * return-to-setup action, the ringing flag, the live timer and the publisher. Leaving takes two
 * steps: the close sheet either saves and calls onClose, or hands off to the discard dialog, which
 * discards and then calls onClose. The sheet and dialog flags use rememberSaveable, so they
 * survive configuration changes.
 */
package com.tellarex.app.feature.court

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.R
import com.tellarex.app.platform.round.RoundAlarmPlayer
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.organizer.MasterPage
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase

/**
 * Maps [OrganizerState.currentMasterPage] to the single full-screen Session Court screen.
 */
@Composable
fun CourtFlow(
    onClose: () -> Unit,
    onFinished: (tournamentID: String?) -> Unit,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not an OnePadelApplication.
    val app = context.applicationContext as OnePadelApplication
    val organizer = app.container.organizer
    val state by organizer.state.collectAsStateWithLifecycle()
    val isRinging by RoundAlarmPlayer.isRinging.collectAsStateWithLifecycle()
    var showCloseSheet by rememberSaveable { mutableStateOf(false) }
    var showDiscardDialog by rememberSaveable { mutableStateOf(false) }

    // The timer is created first because the publisher below takes it as an argument; both are
    // given the active occurrence ID.
    val timer = rememberLiveTimer(app.container, state.activeOccurrenceID)
    // The publisher can be null, so every use of it goes through a safe call.
    val livePublisher = rememberLivePublisher(app.container, state.activeOccurrenceID, timer)

    // System back must not bypass Leave & save / Discard & leave.
    BackHandler { showCloseSheet = true }

    val canGoBackToSetup = state.canReturnToSetupBeforeFirstRound
    val chrome = CourtChrome(
        onClose = { showCloseSheet = true },
        onEditSetup = if (canGoBackToSetup) {
            {
                // Publishing is stopped before the organizer goes back to setup; when the
                // publisher is null the call is skipped.
                livePublisher?.stop()
                organizer.returnToSetupBeforeFirstRound()
            }
        } else {
            // A null action gives the chrome no edit-setup handler once the state no longer allows
            // a return to setup.
            null
        },
        isRinging = isRinging,
        livePublisher = livePublisher,
        liveTimer = timer,
    )

    Box(
        Modifier
            .fillMaxSize()
            .stopsAlarmOnAnyTouch()
    ) {
        // Round and ResultInput carry a page index that is passed on to their screens; Session and
        // Standings are matched as single objects.
        when (val page = state.currentMasterPage) {
            is MasterPage.Round -> RoundScreen(organizer, state, page.index, chrome)
            is MasterPage.ResultInput -> ResultsScreen(organizer, state, page.index, chrome)
            MasterPage.Session -> KOCSessionScreen(organizer, state, chrome)
            MasterPage.Standings -> StandingsScreen(organizer, state, chrome, onFinished)
            else -> {
                // Finished but not on the standings page: still show standings.
                if (state.phase == TournamentPhase.FINISHED) {
                    // A finished tournament always lands on standings whatever page is current;
                    // any other unmatched page gets the empty screen.
                    StandingsScreen(organizer, state, chrome, onFinished)
                } else {
                    NoRoundScreen(chrome)
                }
            }
        }
    }

    // The flag is cleared before saving, and saving happens before onClose, so the session is
    // saved before the caller leaves the Court.
    if (showCloseSheet) {
        // Discard does not act here; it only swaps this sheet for the confirmation dialog.
        CloseSheet(
            state = state,
            onDismiss = { showCloseSheet = false },
            onLeave = {
                showCloseSheet = false
                organizer.saveActiveSession()
                onClose()
            },
            onDiscard = {
                showCloseSheet = false
                showDiscardDialog = true
            },
        )
    }
    // Only a confirmed discard removes the tournament and then leaves; dismissing returns to the
    // Court with nothing changed.
    if (showDiscardDialog) {
        DiscardDialog(
            state = state,
            onDismiss = { showDiscardDialog = false },
            onDiscard = {
                showDiscardDialog = false
                organizer.discardActiveTournament()
                onClose()
            },
        )
    }
}

/** Stops an in-progress alarm on the organiser's first touch anywhere in the Court. */
private fun Modifier.stopsAlarmOnAnyTouch(): Modifier =
    pointerInput(Unit) {
        // awaitEachGesture loops once per gesture, so every new touch is checked, not only the
        // first one.
        awaitEachGesture {
            // The Initial pass sees the down before child buttons do, and requireUnconsumed =
            // false still counts touches that children consume. Nothing is consumed here, so the
            // tap still reaches its target.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // The ringing check avoids calling stop when no alarm is playing.
            if (RoundAlarmPlayer.isRinging.value) RoundAlarmPlayer.stop()
        }
    }

@Composable
private fun NoRoundScreen(chrome: CourtChrome) {
    // The content lambda is empty, so only the shared chrome and title are shown.
    CourtScaffold(title = stringResource(R.string.common_on_court), chrome = chrome) {}
}

// -- chrome ---------------------------------------------------------------

@Composable
private fun CloseSheet(
    state: OrganizerState,
    onDismiss: () -> Unit,
    onLeave: () -> Unit,
    onDiscard: () -> Unit,
) {
    val term = stringResource(R.string.common_term_one)
    // While a round or session is running, a different title is used, and it takes no term
    // argument.
    val running = state.phase == TournamentPhase.ROUND_ACTIVE || state.phase == TournamentPhase.SESSION_ACTIVE
    // testTagsAsResourceId exposes the testTag values below as resource IDs, so UI automation can
    // find the save and discard buttons.
    OnePadelSheet(onDismiss, Modifier.semantics { testTagsAsResourceId = true }) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = OnePadelLayout.pageMargin)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (running) stringResource(R.string.court_close_title_running) else stringResource(R.string.court_close_title, term),
                style = MaterialTheme.typography.titleLarge,
                color = OnePadelTheme.colors.headers.title,
            )
            Text(
                stringResource(R.string.court_close_message, term),
                style = MaterialTheme.typography.bodyMedium,
                color = OnePadelTheme.colors.content.secondary,
            )
            OnePadelPrimaryButton(text = stringResource(R.string.court_leave_and_save), onClick = onLeave, modifier = Modifier.testTag("court.close.save"))
            OnePadelSecondaryButton(text = stringResource(R.string.court_discard_term, term), onClick = onDiscard, modifier = Modifier.testTag("court.close.discard"))
            OnePadelLinkButton(text = stringResource(R.string.common_cancel), onClick = onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun DiscardDialog(
    state: OrganizerState,
    onDismiss: () -> Unit,
    onDiscard: () -> Unit,
) {
    val term = stringResource(R.string.common_term_one)
    // Counts rounds, not matches, that have at least one match with both pair scores set. Example:
    // three rounds, where round one has two fully scored matches and round two has one match with
    // only pair 1 scored, gives 1.
    val scored = state.rounds.count { round ->
        round.matches.any { it.scoresPair1 != null && it.scoresPair2 != null }
    }
    OnePadelConfirmDialog(
        title = stringResource(R.string.court_discard_title, term),
        confirmLabel = stringResource(R.string.court_discard),
        onConfirm = onDiscard,
        onDismiss = onDismiss,
        message = if (scored == 0) stringResource(R.string.court_discard_nothing_lost) else pluralStringResource(R.plurals.court_discard_scored, scored, scored, term),
        confirmColor = OnePadelTheme.colors.states.warning,
        testTag = "court.discard.confirm",
        containerColor = OnePadelTheme.colors.surfaces.raised,
    )
}
