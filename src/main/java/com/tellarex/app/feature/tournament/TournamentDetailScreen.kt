/*
 * Shows one tournament record: the entry point builds a view model keyed by the tournament id and
 * shows an unavailable page while its entry is null, otherwise the full detail. The detail keeps
 * the selected segment and the open state of the privacy sheet in saveable state, then draws the
 * header, the segment picker, the body for that segment and, for a managing viewer with a resume
 * callback, the court actions. Continue and Replay go through courtActionRun, which either runs
 * the action at once or stores it in replaceAction so a confirmation dialog can run it later. The
 * share-link icon appears only when the view model's link plan is Ready.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.feature.court.StandingsTable
import com.tellarex.app.ui.shareText
import com.tellarex.app.ui.shell.TournamentUnavailable
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPodium
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.format.formatNameUnlessTitle
import com.tellarex.app.ui.format.longDate
import com.tellarex.app.ui.format.rememberDialect
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelResultEntry
import com.tellarex.core.results.OnePadelResultProvenance
import com.tellarex.engine.PersonID
import java.util.Locale

/**
 * The tournament record detail: the header, the Summary / Matches / Standings segments and, for a
 * managed record, the court actions.
 */
@Composable
fun TournamentDetailScreen(
    tournamentId: String,
    onBack: () -> Unit,
    onCompare: (String) -> Unit,
    onResume: (() -> Unit)?,
) {
    val container = rememberAppContainer()
    // Keying by tournamentId gives each tournament its own view model instance within the same
    // store owner, rather than reusing the first one that was created.
    val viewModel: TournamentDetailViewModel = viewModel(
        key = tournamentId,
        factory =
            viewModelFactory {
                // The initializer runs only when no view model is stored yet under this key, so a
                // recomposition with the same id keeps the existing instance and its state.
                initializer { TournamentDetailViewModel(tournamentId, container) }
            },
    )
    // Collection follows the lifecycle, so the entry flow is observed only while the screen is at
    // least started.
    val entry by viewModel.entry.collectAsStateWithLifecycle()
    // A delegated property can't be smart-cast, so the value is copied into a local val to let the
    // null check below narrow it.
    val current = entry
    // A null entry gets a generic titled page with the unavailable message instead of the record
    // UI.
    if (current == null) {
        OnePadelScreen(
            title = capitalizedTerm(),
            onBack = onBack,
            content = { OnePadelPage(padding = it) { TournamentUnavailable() } },
        )
    } else {
        // The detail reports a PersonID; this adapter passes its rawValue string on to the
        // navigation callback.
        TournamentDetail(
            entry = current,
            viewModel = viewModel,
            onBack = onBack,
            onCompare = { onCompare(it.rawValue) },
            onResume = onResume,
        )
    }
}

/**
 * Renders a loaded entry: it reads entry.canManage to decide whether the settings cog and the
 * court actions appear, and it reads the record for everything else. The segment and the sheet
 * flag use rememberSaveable, so they survive configuration changes, and the privacy sheet is drawn
 * after the screen so it sits over it.
 */
@Composable
private fun TournamentDetail(
    entry: OnePadelResultEntry,
    viewModel: TournamentDetailViewModel,
    onBack: () -> Unit,
    onCompare: (PersonID) -> Unit,
    onResume: (() -> Unit)?,
) {
    val record = entry.record
    // The dialect shapes the record's display title here and its alias in the header.
    val dialect = rememberDialect()
    // The page (Summary / Matches / Standings) and the privacy sheet opened from the cog.
    var segment by rememberSaveable { mutableStateOf(Segment.Summary) }
    var showPrivacy by rememberSaveable { mutableStateOf(false) }
    // Keyed on record, so the set of person ids is rebuilt only when a new record arrives; players
    // without a personID are dropped, and the set removes duplicates.
    val faces = rememberOnePadelFaces(remember(record) { record.standings.mapNotNull { it.player.personID }.toSet() })

    OnePadelScreen(
        title = record.displayTitle(dialect),
        onBack = onBack,
        actions = {
            // The per-tournament privacy lives behind a settings cog, only for the manager.
            if (entry.canManage) {
                // The tap only raises showPrivacy; the sheet itself is composed at the bottom of
                // this function.
                IconButton(onClick = { showPrivacy = true }, modifier = Modifier.testTag("tournament.settings")) {
                    Icon(Icons.Rounded.Settings, contentDescription = null)
                }
            }
            ShareLinkAction(entry, viewModel)
        },
    ) {
        OnePadelPage(
            padding = it,
        ) {
            // The header comes first for every segment, so switching segments never moves it.
            RecordHeader(record)

            // A received record that arrived without some of its metadata says so.
            if (entry.provenance == OnePadelResultProvenance.RECEIVED && entry.unavailableMetadata.isNotEmpty()) {
                Text(
                    stringResource(R.string.tournament_received_incomplete),
                    color = OnePadelTheme.colors.details.metadata,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The segmented Summary / Matches / Standings picker; the selected segment swaps the
            // body below.
            val labels = mapOf(
                Segment.Summary to stringResource(R.string.tournament_segment_summary),
                Segment.Matches to stringResource(R.string.tournament_segment_matches),
                Segment.Standings to stringResource(R.string.tournament_segment_standings),
            )
            // Each option's tag is the prefix plus the lowercased enum name, so Matches becomes
            // "tournament.segment.matches"; Locale.ROOT keeps that lowercasing the same whatever
            // the device language.
            OnePadelSegmentedRow(
                options = Segment.entries,
                selection = segment,
                onSelect = { segment = it },
                testTag = "tournament.segment",
                optionTag = { "tournament.segment." + it.name.lowercase(Locale.ROOT) },
                label = { labels.getValue(it) },
            )

            // Only the selected segment's body is composed, so the other two do no work until
            // picked.
            when (segment) {
                // The viewer is passed on so the podium entries can be built relative to the
                // signed-in person.
                Segment.Summary -> SummaryContent(record, faces, viewModel.viewer)
                Segment.Matches ->
                    ResultMatchesList(record, faces, modifier = Modifier.testTag("tournament.matches"))
                // Champion ids come from record.champions, and points are shown only when a
                // configuration exists and its unit is POINTS; a null configuration hides them.
                Segment.Standings ->
                    StandingsTable(
                        standings = record.standings,
                        championIds = record.champions.map { it.player.id }.toSet(),
                        modifier = Modifier.fillMaxWidth().testTag("tournament.standings"),
                        showsPoints = record.configuration?.scoreUnit == ScoreUnit.POINTS,
                        face = { faces.face(it) },
                        viewer = viewModel.viewer,
                        onCompare = onCompare,
                    )
            }

            // Both conditions are required: a manager reaching this screen without a resume
            // callback sees no court actions.
            if (entry.canManage && onResume != null) {
                CourtActions(record, viewModel, onResume)
            }
        }
    }

    // The flag is cleared only by the sheet's onDismiss; the Done button in the sheet also uses
    // that callback.
    if (showPrivacy) {
        PrivacySheet(
            record = record,
            onPrivateChange = viewModel::setPrivate,
            onDismiss = { showPrivacy = false },
        )
    }
}

/**
 * The record header: the short alias when there is one, the date, and the format / players /
 * rounds line.
 */
@Composable
fun RecordHeader(record: TournamentRecord) {
    // In the summary below, the round count is passed twice to pluralStringResource: once to pick
    // the plural form and once as the format argument.
    val dialect = rememberDialect()
    val resources = LocalResources.current
    // The first locale of the current configuration is used to format the date.
    val locale = LocalConfiguration.current.locales[0]
    val colors = OnePadelTheme.colors
    // The alias is nullable; the line for it is drawn only when a value is present.
    val alias = record.displayAlias(dialect)
    // One bullet-separated summary line joining the parts that are present.
    val summary = listOfNotNull(
        formatNameUnlessTitle(record, resources, dialect),
        stringResource(R.string.tournament_header_players, record.playerCount),
        pluralStringResource(R.plurals.tournament_header_rounds, record.roundCount, record.roundCount),
    ).joinToString(" · ")
    // Merging descendants makes accessibility services read the alias, the date and the summary as
    // one node; the summary joins its present parts, so if the format name is null, "A · B · C"
    // becomes "B · C".
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        alias?.let {
            Text(it, color = colors.content.primary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("tournament.alias"))
        }
        Text(
            longDate(record.dateEpochMillis, locale),
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            summary,
            color = colors.details.metadata,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Builds the Summary body: a podium, or a champion card as a fallback, then the result photo
 * prompt and share button when standings exist, then a trajectory section when RetaPodium reports
 * one.
 */
@Composable
private fun SummaryContent(
    record: TournamentRecord,
    faces: com.tellarex.app.ui.components.OnePadelFaces,
    viewer: PersonID?,
) {
    val colors = OnePadelTheme.colors
    // The places are rebuilt only when faces, record or viewer change, not on every recomposition.
    val podium = remember(faces, record, viewer) { RetaPodium.entries(record, viewer).map { it.toPlace(faces) } }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        val winnerName = record.winnerName
        // The podium takes precedence; the champion card appears only when the podium is empty and
        // winnerName is non-null, and otherwise nothing is shown here.
        if (podium.isNotEmpty()) {
            OnePadelPodium(places = podium, viewerCaption = stringResource(R.string.tournament_you), modifier = Modifier.testTag("tournament.podium"))
        } else if (winnerName != null) {
            // No podium spots to render: fall back to the champion card.
            OnePadelCard {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OnePadelOverline(
                        stringResource(R.string.tournament_champion),
                        icon = Icons.Rounded.EmojiEvents,
                    )
                    Text(winnerName, color = colors.headers.title, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // The result photo prompt and its share button, once there are standings.
        if (record.standings.isNotEmpty()) {
            ResultPhotoPrompt(record, tagPrefix = "tournament")
            // The share button helper hands this content lambda an open callback, which becomes
            // the visible button's click handler.
            ResultPhotoShareButton(record) { open ->
                OnePadelSecondaryButton(
                    stringResource(R.string.tournament_share_podium),
                    open,
                    modifier = Modifier.testTag("tournament.sharePodium"),
                    trailingIcon = Icons.Rounded.Share,
                )
            }
        }
        // The trajectory section is composed only when RetaPodium.hasTrajectory returns true for
        // this record.
        if (RetaPodium.hasTrajectory(record)) TrajectorySection(record, faces)
    }
}

/**
 * The court actions for a record the viewer manages: open it on court when it's the one there,
 * otherwise continue or replay it, confirming first when another tournament is on court.
 */
@Composable
private fun CourtActions(
    record: TournamentRecord,
    viewModel: TournamentDetailViewModel,
    onResume: () -> Unit,
) {
    // The court state decides which buttons appear and whether an action must be confirmed first.
    val onCourt by viewModel.onCourt.collectAsStateWithLifecycle()
    // A non-null value is the staged action and also the signal to show the confirmation dialog;
    // it uses plain remember, so a pending confirmation does not survive activity recreation.
    var replaceAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The same term string feeds the Continue label and the dialog title.
    val term = stringResource(R.string.common_term_one)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // When this record is already on court, only Open is offered, and it calls onResume
        // without any view-model call.
        if (onCourt == TournamentDetailViewModel.OnCourt.THIS_ONE) {
            OnePadelSecondaryButton(
                text = stringResource(R.string.tournament_open_on_court),
                onClick = onResume,
                modifier = Modifier.testTag("tournament.openOnCourt"),
            )
        } else {
            // The action first asks the view model to continue the record and then navigates; when
            // another tournament is on court, both steps wait for confirmation.
            OnePadelSecondaryButton(
                text = stringResource(R.string.tournament_continue, term),
                onClick = { courtActionRun(onCourt, { replaceAction = it }) { viewModel.continueRecord(record); onResume() } },
                modifier = Modifier.testTag("tournament.continue"),
            )
            // Replay follows the same path as Continue, calling replayRecord instead of
            // continueRecord before onResume.
            OnePadelSecondaryButton(
                text = stringResource(R.string.tournament_replay),
                leadingIcon = Icons.Rounded.Replay,
                onClick = { courtActionRun(onCourt, { replaceAction = it }) { viewModel.replayRecord(record); onResume() } },
                modifier = Modifier.testTag("tournament.replay"),
            )
        }
    }
    // Confirming runs the staged action; dismissing clears replaceAction, which removes the
    // dialog.
    replaceAction?.let { apply ->
        OnePadelConfirmDialog(
            title = stringResource(R.string.tournament_replace_title, term),
            confirmLabel = stringResource(R.string.tournament_replace_confirm),
            onConfirm = apply,
            onDismiss = { replaceAction = null },
            message = stringResource(R.string.tournament_replace_message),
        )
    }
}

/** Run [action] now, or — when another tournament is on the court — stage it behind the replace
 *  confirmation. */
private inline fun courtActionRun(
    onCourt: TournamentDetailViewModel.OnCourt,
    setReplace: ((() -> Unit)?) -> Unit,
    crossinline action: () -> Unit,
) {
    // Only ANOTHER defers the action; every other state runs it immediately. For example, tapping
    // Replay while another tournament is on court stores a lambda, and confirming it later runs
    // replayRecord and then onResume.
    if (onCourt == TournamentDetailViewModel.OnCourt.ANOTHER) {
        // The action is wrapped in a new lambda that outlives this call, which is why the
        // parameter is crossinline and can't return from the caller.
        setReplace { action() }
    } else {
        action()
    }
}

/**
 * The tournament settings sheet opened from the cog: the privacy switch.
 */
@Composable
private fun PrivacySheet(
    record: TournamentRecord,
    onPrivateChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val term = stringResource(R.string.common_term_one)
    // The title row's Done link and dismissing the sheet both call the same onDismiss, so either
    // one closes it.
    OnePadelSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.tournament_settings),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                OnePadelLinkButton(stringResource(R.string.common_done), onClick = onDismiss)
            }
            OnePadelCard {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The title receives the term twice, once as it is and once with its first
                        // character uppercased, so a term of "cup" also supplies "Cup".
                        Text(
                            stringResource(R.string.tournament_private_title, term, term.replaceFirstChar { it.uppercase() }),
                            color = colors.content.primary,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                        )
                        Text(
                            stringResource(R.string.tournament_private_detail),
                            color = colors.content.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch shows record.isPrivate and keeps no local copy, so it moves only
                    // when an updated record reaches this sheet after setPrivate.
                    Switch(
                        checked = record.isPrivate,
                        onCheckedChange = onPrivateChange,
                        modifier = Modifier.testTag("tournament.privacy"),
                        colors = onePadelSwitchColors(),
                    )
                }
            }
        }
    }
}

/**
 * Draws the share-link icon only when linkPlan, given the entry and the live sign-in state,
 * returns Ready; for any other plan or a null result the cast fails and the early return emits
 * nothing.
 */
@Composable
private fun ShareLinkAction(
    entry: OnePadelResultEntry,
    viewModel: TournamentDetailViewModel,
) {
    // The context is captured during composition so the click handler can start the share from it.
    val context = LocalContext.current
    // The live sign-in state decides whether the link can be shared.
    val signedIn by viewModel.isSignedIn.collectAsStateWithLifecycle()
    // No share affordance unless the link is ready.
    val ready = viewModel.linkPlan(entry, signedIn) as? TournamentDetailViewModel.LinkPlan.Ready ?: return
    val term = stringResource(R.string.common_term_one)
    // The shared title uses the same displayTitle and dialect as the screen title, so the two
    // match.
    val title = entry.record.displayTitle(rememberDialect())
    val chooserTitle = stringResource(R.string.tournament_share_podium_chooser)
    // A click hands the ready URL, the record title and the chooser title to shareText.
    IconButton(
        onClick = { context.shareText(ready.url, title, chooserTitle) },
        modifier = Modifier.testTag("tournament.shareLink"),
    ) {
        Icon(
            Icons.Rounded.Share,
            stringResource(R.string.tournament_share_link_cd, term),
        )
    }
}
