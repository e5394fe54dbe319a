/*
 * Shows one tournament result fetched through a guest-result token, inside a dismissable sheet.
 * GuestResultSheet gets a view model keyed by the token, collects its state and passes that state
 * to the top bar and to a body chosen by phase: a spinner while loading, an unavailable page when
 * the result is gone or failed, and the full record when ready. On the failed page the retry
 * button calls the view model's load again. The ready page sends claim taps to the same view
 * model. It hides the expiry line once the state carries a claimed name.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.feature.court.StandingsTable
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPodium
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.format.dayMonth
import com.tellarex.app.ui.format.rememberDialect
import com.tellarex.app.ui.shareText
import com.tellarex.app.ui.text
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.sync.OnePadelGuestResultModel
import com.tellarex.core.sync.OnePadelResultLinks

/**
 * The result page opened from a shared guest-result link: the podium, standings and matches of one tournament,
 * with a share button so the link can be sent again.
 */
@Composable
fun GuestResultSheet(token: String, onDismiss: () -> Unit) {
    val container = rememberAppContainer()
    // The token is in the key, so two different links never reuse one another's fetch.
    val model =
        viewModel<GuestResultViewModel>(key = token) {
            // The factory lambda runs only when the current ViewModel owner holds no view model
            // for this key yet. So the guest-result model is built once per token and survives
            // recomposition and configuration changes.
            GuestResultViewModel(container.guestResultModel(token), container.authStore)
        }
    // Collects only while the lifecycle is at least started; each new state recomposes the top bar
    // and the body below.
    val state by model.state.collectAsStateWithLifecycle()

    OnePadelSheet(onDismiss = onDismiss) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(state = state, token = token, onDismiss = onDismiss)
            // The weight gives the phase content all the height left under the top bar, so the
            // spinner and unavailable pages centre within that space rather than the whole sheet.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                when (val phase = state.phase) {
                    OnePadelGuestResultModel.Phase.Loading ->
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = OnePadelTheme.colors.actions.selection,
                        )
                    // The title string takes the shared term from common_term_one as its argument,
                    // the same term the share button's description uses.
                    OnePadelGuestResultModel.Phase.Gone ->
                        Unavailable(
                            title = stringResource(R.string.tournament_guest_gone_title, stringResource(R.string.common_term_one)),
                            message = stringResource(R.string.tournament_guest_gone_detail),
                            modifier = Modifier.testTag("guestResult.gone"),
                        )
                    is OnePadelGuestResultModel.Phase.Failed ->
                        Unavailable(
                            title = stringResource(R.string.tournament_guest_failed_title),
                            message = phase.message.text(),
                            icon = Icons.Rounded.WifiOff,
                            onRetry = model::load,
                        )
                    // If the phase is Ready but the state has no record, the let is skipped and
                    // the box stays empty.
                    OnePadelGuestResultModel.Phase.Ready ->
                        state.record?.let { Ready(record = it, state = state, model = model) }
                }
            }
        }
    }
}

/** The close button, the tournament title and, once the result is ready, the share button. */
@Composable
private fun TopBar(
    state: OnePadelGuestResultModel.State,
    token: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val dialect = rememberDialect()
    // While no record is loaded, the title falls back to the empty string, so the bar shows a
    // blank centred title until the result arrives.
    val title = state.record?.displayTitle(dialect).orEmpty()

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onDismiss, modifier = Modifier.testTag("guestResult.close")) { Icon(Icons.Rounded.Close, stringResource(R.string.common_close)) }

        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = OnePadelTheme.colors.headers.title,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )

        // Sharing is offered only in the Ready phase, when a title is present to go with the link.
        if (state.phase == OnePadelGuestResultModel.Phase.Ready) {
            val chooser = stringResource(R.string.tournament_share_podium_chooser)
            val sport = stringResource(R.string.common_term_one)
            // The click lambda is rebuilt only when the context, token, title or chooser text
            // changes. The sport term is not a key because it feeds only the icon's content
            // description.
            val share =
                remember(context, token, title, chooser) {
                    { context.shareText(OnePadelResultLinks.guestResult(token), title, chooser) }
                }
            IconButton(onClick = share) {
                Icon(Icons.Rounded.Share, stringResource(R.string.tournament_share_link_cd, sport))
            }
        } else {
            // A spacer the size of a standard icon button balances the close button. This keeps
            // the weighted title centred whether or not the share button is shown.
            Box(modifier = Modifier.size(48.dp))
        }
    }
}

/** A page that can't show a result: a title and message, and a retry button when one is offered. */
@Composable
private fun Unavailable(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Rounded.HourglassEmpty,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        OnePadelEmptyState(title = title, message = message, icon = icon)
        // Only callers that pass onRetry get a button; in this file that is the Failed phase
        // alone.
        if (onRetry != null) {
            OnePadelSecondaryButton(text = stringResource(R.string.tournament_guest_retry), onClick = onRetry)
        }
    }
}

/**
 * The finished record: header, podium, claim section, standings, trajectory, matches and the claim's expiry.
 * The standings highlight the members of the first podium entry.
 */
@Composable
private fun Ready(
    record: TournamentRecord,
    state: OnePadelGuestResultModel.State,
    model: GuestResultViewModel,
) {
    val viewer = model.viewerPersonId
    // The podium is recomputed only when the record or the viewer's person id changes, so it is
    // not rebuilt on every state update.
    val podium = remember(record, viewer) { RetaPodium.entries(record, viewer) }
    // Collects the person ids of all standings players, skipping players without one, so their
    // faces can be preloaded. For example, three players with ids a, null and a give the set {a}.
    val people = remember(record) { record.standings.mapNotNull { it.player.personID }.toSet() }
    val faces = rememberOnePadelFaces(preload = people)

    OnePadelPage {
        RecordHeader(record)

        // An empty podium list skips the podium block entirely; the standings and matches still
        // render.
        if (podium.isNotEmpty()) {
            OnePadelPodium(
                places = podium.map { place -> place.toPlace(faces) },
                viewerCaption = stringResource(R.string.tournament_you),
                modifier = Modifier.testTag("guestResult.podium"),
            )
        }

        GuestClaimSection(state, model::claim)

        Box(modifier = Modifier.testTag("guestResult.standings")) {
            // Champion ids are the player ids of the first podium entry's members, which differ
            // from the person ids used for faces. With no podium the set is empty and no row is
            // highlighted.
            StandingsTable(standings = record.standings, championIds = podium.firstOrNull()?.members?.map { it.player.id }?.toSet() ?: emptySet())
        }

        // The trajectory section appears only when RetaPodium reports the record has one.
        if (RetaPodium.hasTrajectory(record)) TrajectorySection(record, faces)

        ResultMatchesList(record = record, faces = faces, modifier = Modifier.testTag("guestResult.matches"))

        Expiry(state)
    }
}

/** When the result stops being claimable; shown only while it is still unclaimed. */
@Composable
private fun Expiry(state: OnePadelGuestResultModel.State) {
    // With no expiry time in the state, nothing is drawn.
    val expires = state.expiresAt ?: return
    // A claimed result hides the expiry even when an expiry time is still present.
    if (state.claimedName != null) return
    // The first locale of the current configuration decides the day and month format.
    val locale = LocalConfiguration.current.locales[0]
    Row(
        modifier = Modifier.testTag("guestResult.expiry"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.Schedule,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = OnePadelTheme.colors.details.metadata,
        )
        // The expiry instant is passed to dayMonth as epoch milliseconds, and the formatted date
        // fills the placeholder in tournament_guest_expiry.
        Text(
            text = stringResource(R.string.tournament_guest_expiry, dayMonth(expires.toEpochMilli(), locale)),
            style = MaterialTheme.typography.bodySmall,
            color = OnePadelTheme.colors.details.metadata,
        )
    }
}
