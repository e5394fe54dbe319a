/*
 * Builds the final-result screen of a tournament from an OrganizerSession and the OrganizerState
 * passed in. The podium comes from the result record's top three placing groups. Champion cards
 * are skipped when the podium's first place already holds exactly the single winner. Saveable
 * flags open the sign-in, tie-break, play-off setup and play-off bracket sheets, which are drawn
 * after the scaffold. An effect keyed on the session files a guest result whenever the account
 * changes. Finishing resets the session and hands back either the active tournament id or null.
 */
package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.R
import com.tellarex.app.feature.account.SignInSheet
import com.tellarex.app.feature.tournament.ResultPhotoPrompt
import com.tellarex.app.feature.tournament.RetaPodium
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPairLabel
import com.tellarex.app.ui.components.OnePadelPlayerLabel
import com.tellarex.app.ui.components.OnePadelPodium
import com.tellarex.app.ui.components.OnePadelPodiumPlace
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.Standing
import com.tellarex.engine.TournamentWinner
import java.util.Locale

/**
 * Final result of a tournament: header, podium, champions, the full standings table and the
 * closing actions (extra round, play-offs, sharing).
 */
@Composable
fun StandingsScreen(
    organizer: OrganizerSession,
    state: OrganizerState,
    chrome: CourtChrome,
    onFinished: (tournamentId: String?) -> Unit,
) {
    // Each flag survives recreation through rememberSaveable and controls one sheet below;
    // savedToAccount is only ever set to true here, so once shown the note stays for the life of
    // this screen state.
    var showTiebreak by rememberSaveable { mutableStateOf(false) }
    var showPlayoffSetup by rememberSaveable { mutableStateOf(false) }
    var showPlayoffSheet by rememberSaveable { mutableStateOf(false) }
    var showSignIn by rememberSaveable { mutableStateOf(false) }
    var savedToAccount by rememberSaveable { mutableStateOf(false) }

    // On every account change, file an unsaved guest result to the signed-in account.
    val container = (LocalContext.current.applicationContext as OnePadelApplication).container
    val authState by container.authStore.state.collectAsStateWithLifecycle()
    // Keyed on organizer, so the collector restarts for a new session and is cancelled when the
    // screen leaves composition; a false result leaves savedToAccount unchanged.
    LaunchedEffect(organizer) {
        container.authStore.accountChanges.collect {
            if (organizer.saveGuestResultIfSignedIn()) savedToAccount = true
        }
    }

    // Read on every recomposition, so the podium is rebuilt each time from the current record.
    val resultRecord = organizer.resultRecord
    val winners = organizer.winners
    val podium = podiumEntries(resultRecord)
    // With an unsaved guest result, finishing passes no tournament id on.
    val hasUnsavedGuestResult = state.hasUnsavedGuestResult

    CourtScaffold(
        title = stringResource(R.string.court_result),
        chrome = chrome,
        bottomBar = {
            CourtBottomBar {
                // The id is read from state before reset is called; the id-or-null choice uses
                // hasUnsavedGuestResult as captured in this composition.
                val onFinish = {
                    val activeId = state.activeTournamentID
                    organizer.reset()
                    onFinished(if (hasUnsavedGuestResult) null else activeId)
                }
                // Both branches share the callback and the test tag; only the label and the button
                // emphasis differ.
                if (hasUnsavedGuestResult) {
                    OnePadelSecondaryButton(
                        stringResource(R.string.court_finish_unsaved),
                        onFinish,
                        modifier = Modifier.testTag("standings.finish"),
                    )
                } else {
                    OnePadelPrimaryButton(
                        stringResource(R.string.court_finish),
                        onFinish,
                        modifier = Modifier.testTag("standings.finish"),
                    )
                }
            }
        },
    ) { padding ->
        OnePadelPage(padding = padding) {
            Header(state = state, name = organizer.tournamentName, alias = organizer.tournamentAlias)
            // An empty podium, from a record with no placings, draws nothing here.
            if (podium.isNotEmpty()) {
                OnePadelPodium(
                    podium.map { it.place },
                    viewerCaption = stringResource(R.string.court_viewer_you),
                    modifier = Modifier.testTag("standings.podium"),
                )
            }
            // When the podium's first place is exactly the single winner, the champion block would repeat it.
            if (!crownsTheChampion(podium, winners)) {
                Champions(winners)
            }
            ResultPhotoPrompt(record = resultRecord)
            // Ids are gathered from every winner, including partners when present, into a set, so
            // winners repeated across categories collapse: Overall (p1, p2) plus Club (p1, p2)
            // gives {p1, p2}.
            StandingsTable(standings = state.standings, championIds = winners.flatMap { w -> listOfNotNull(w.player.id, w.partner?.id) }.toSet())
            // A null audience means no card is shown.
            val missingOutAudience = missingOutAudience(
                isBackendConfigured = container.backend.config.isConfigured,
                isSignedIn = authState.isAuthenticated,
                record = resultRecord,
            )
            if (missingOutAudience != null) {
                MissingOutCard(missingOutAudience, onSignIn = { showSignIn = true })
            }
            if (savedToAccount) SavedToAccountNote()
            // Formats without fixed pairs explain their tie-break order.
            if (!state.formatDescriptor.hasFixedPairs) {
                OnePadelLinkButton(
                    text = stringResource(R.string.court_tiebreak_order),
                    onClick = { showTiebreak = true },
                    icon = Icons.AutoMirrored.Rounded.Sort,
                    modifier = Modifier.testTag("standings.tiebreak"),
                )
            }
            ClosingActions(
                organizer = organizer,
                state = state,
                onPlayoffs = {
                    // An existing bracket opens directly; otherwise the setup sheet comes first.
                    if (state.playoffBracket != null) showPlayoffSheet = true else showPlayoffSetup = true
                },
            )
        }
    }

    // Each sheet closes by clearing its own flag.
    if (showSignIn) SignInSheet(onDismiss = { showSignIn = false })
    if (showTiebreak) TiebreakSheet(organizer = organizer, state = state, onDismiss = { showTiebreak = false })
    if (showPlayoffSetup) {
        // Dismissal reads organizer.state.value, not the state parameter, because the lambda holds
        // the parameter from the last composition, which may not yet show a bracket started inside
        // the sheet.
        PlayoffSetupSheet(
            organizer = organizer,
            state = state,
            onDismiss = {
                showPlayoffSetup = false
                // If a bracket was started, show it right away.
                if (organizer.state.value.playoffBracket != null) showPlayoffSheet = true
            },
        )
    }
    if (showPlayoffSheet) {
        PlayoffSheet(organizer = organizer, state = state, onDismiss = { showPlayoffSheet = false })
    }
}

/** Page masthead: the format, the tournament name and its optional alias. */
@Composable
private fun Header(state: OrganizerState, name: String, alias: String?) {
    // When alias is null, only the overline and the name are drawn.
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OnePadelOverline(
            text = state.formatDescriptor.localizedName(),
            icon = Icons.Rounded.EmojiEvents,
        )
        Text(
            text = name,
            color = colors.headers.title,
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.testTag("standings.title"),
        )
        alias?.let {
            Text(
                text = it,
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

/** The winner(s), one card per category. */
@Composable
private fun Champions(winners: List<TournamentWinner>) {
    val colors = OnePadelTheme.colors
    // Locale.ROOT keeps the lowercasing independent of the device language's casing rules, such as
    // the Turkish dotted i.
    val pointsLabel = stringResource(R.string.court_col_pts).lowercase(Locale.ROOT)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        winners.forEach { winner ->
            OnePadelCard(
                // Merge so accessibility services read the card as one block.
                modifier = Modifier.semantics(mergeDescendants = true) {},
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OnePadelOverline(label(winner.category))
                    val partner = winner.partner
                    // A solo winner gets one face from its display name and optional person id; a
                    // pair gets two faces built by face, one per member.
                    if (partner == null) {
                        OnePadelPlayerLabel(
                            face = OnePadelFace(winner.displayName, winner.player.personID?.rawValue),
                            diameter = 36.dp,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                            color = colors.actions.selection,
                            maxLines = 2,
                        )
                    } else {
                        OnePadelPairLabel(
                            players = listOf(face(winner.player), face(partner)),
                            diameter = 36.dp,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                            color = colors.actions.selection,
                        )
                    }
                    // Shows the final standing's total points followed by the lowercased column
                    // label, for example "24 pts".
                    Text(
                        text = "${winner.finalStanding.totalPoints} $pointsLabel",
                        color = colors.onCourt.marker,
                        style = tabular(MaterialTheme.typography.titleMedium),
                    )
                }
            }
        }
    }
}

/** The category heading for a champion block. */
@Composable
private fun label(category: TournamentWinner.Category): String = when (category) {
    // The when covers every category; a club carries its own name, which fills the format argument
    // of the club string.
    TournamentWinner.Category.Overall -> stringResource(R.string.court_champion)
    TournamentWinner.Category.Male -> stringResource(R.string.court_champion_male)
    TournamentWinner.Category.Female -> stringResource(R.string.court_champion_female)
    is TournamentWinner.Category.Club -> stringResource(R.string.court_club, category.name)
}

/** Next actions after the result: extra round, play-offs and sharing. */
@Composable
private fun ClosingActions(
    organizer: OrganizerSession,
    state: OrganizerState,
    onPlayoffs: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // King of the Court sessions get no extra round; with unplayed rounds the button reads as a resume.
        if (!state.isKOCSession) {
            // Only the label depends on hasUnplayedRounds; both labels add exactly one round.
            val forkLabel = stringResource(
                if (state.hasUnplayedRounds) R.string.court_resume_pending else R.string.court_add_extra_round,
            )
            OnePadelSecondaryButton(
                text = forkLabel,
                onClick = { organizer.addExtraRounds(1) },
                leadingIcon = Icons.Rounded.AddCircleOutline,
                modifier = Modifier.testTag("standings.extraRound"),
            )
        }
        // An existing bracket stays reachable even when no new play-offs can be started.
        if (state.playoffBracket != null || state.canStartPlayoffs) {
            OnePadelSecondaryButton(
                text = stringResource(R.string.court_play_playoffs),
                onClick = onPlayoffs,
                leadingIcon = Icons.Rounded.EmojiEvents,
                modifier = Modifier.testTag("standings.playoffs"),
            )
        }
        OnePadelDivider()
        // Sharing sits below the divider and is always offered, whatever the session kind.
        ShareResultAction(organizer = organizer, tournamentId = state.activeTournamentID)
    }
}

/** Top three placings of the record as podium places. */
private fun podiumEntries(record: TournamentRecord): List<PodiumEntry> {
    // A record without configuration falls back to ScoreUnit.UNKNOWN for the detail line.
    val unit = record.configuration?.scoreUnit ?: ScoreUnit.UNKNOWN
    // At most three groups are taken, and the rank comes from the group's position rather than
    // from member counts: placings [[p1, p2], [p3], [p4]] give ranks 1, 2, 3. The first member of
    // each group supplies the detail line.
    return record.placings.take(3).mapIndexed { index, group ->
        val rep = group.first()
        PodiumEntry(
            place = OnePadelPodiumPlace(
                rank = index + 1,
                // A shared place shows all its members by name.
                face = OnePadelFace(
                    name = group.joinToString(" & ") { it.player.name },
                    personId = if (group.size == 1) rep.player.personID?.rawValue else null,
                ),
                detail = podiumDetail(rep, unit),
                pair = if (group.size > 1) group.map { face(it.player) } else emptyList(),
            ),
            memberIds = group.map { it.player.id },
        )
    }
}

/** Detail line for a podium place. */
private fun podiumDetail(standing: Standing, unit: ScoreUnit): String =
    RetaPodium.detail(standing, unit)

/** True when the single winner (with partner) is exactly the members of the first podium place. */
private fun crownsTheChampion(podium: List<PodiumEntry>, winners: List<TournamentWinner>): Boolean {
    // Any winner count other than one returns false, so the champion cards stay; the sets ignore
    // order, so a first place [p1, p2] matches winner p2 with partner p1.
    val first = podium.firstOrNull() ?: return false
    val winner = winners.singleOrNull() ?: return false
    return first.memberIds.toSet() == listOfNotNull(winner.player.id, winner.partner?.id).toSet()
}
