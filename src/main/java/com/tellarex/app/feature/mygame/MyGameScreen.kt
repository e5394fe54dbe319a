/*
 * Builds the My Game tab in Compose: a segmented Summary/History switch above a pull-to-refresh
 * scroll area. MyGameScreen gets two view models from the app container and collects their state
 * flows with lifecycle awareness. The MyGameUi snapshot flows into SummaryTab or HistoryTab.
 * SummaryTab shows or hides the identity header, balance, partners and rivals, trajectory pager
 * and metrics charts according to flags such as hasProfile, hasRecords and filteredCount. The
 * low-res photo hint has its own view model, and its card reaches SummaryTab as a composable slot,
 * so SummaryTab never touches that view model. Taps leave the screen only through the
 * onOpenTournament and onOpenPerson callbacks.
 */
package com.tellarex.app.feature.mygame

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.feature.circle.CircleHighlightsSection
import com.tellarex.app.feature.tournament.PlaceTransition
import com.tellarex.app.feature.tournament.TrajectoryChart
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.LocalOnePadelOpenPerson
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelPageStack
import com.tellarex.app.ui.components.OnePadelPeekPager
import com.tellarex.app.ui.components.OnePadelPhotoViewer
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.components.OnePadelSettingsButton
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.format.formatNameUnlessTitle
import com.tellarex.app.ui.format.monthYear
import com.tellarex.app.ui.format.rememberDialect
import com.tellarex.app.ui.format.rememberIsSpanish
import com.tellarex.app.ui.format.shortDate
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.results.DossierCompetitiveResultsAvailability
import com.tellarex.core.results.OnePadelMyGameCharts
import com.tellarex.core.results.PlayerDossier
import com.tellarex.core.results.PlayerHistoryPresentation

/** My Game: a Summary section (identity header, Balance, Partners & Rivals, Trajectory, Metrics) and a
 *  History section, shown in one scroll with pull-to-refresh.
 *
 *  A tap on the avatar opens the photo viewer; a tap on a partner/rival or a trajectory card goes
 *  through [onOpenPerson] / [onOpenTournament].
 *
 *  A positive [summaryRequest] switches back to the Summary section. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyGameScreen(
    onOpenTournament: (String) -> Unit,
    onSettings: () -> Unit,
    onOpenPerson: (String) -> Unit,
    summaryRequest: Int,
) {
    val container = rememberAppContainer()
    // The initializer runs only when the current ViewModelStoreOwner holds no MyGameViewModel yet,
    // so the container is read on first creation and the same instance survives recomposition and
    // configuration changes.
    val vm: MyGameViewModel = viewModel(initializer = { MyGameViewModel(container) })
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so ui and
    // isRefreshing stop updating while the screen is in the background.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val isRefreshing by vm.isRefreshing.collectAsStateWithLifecycle()

    // Low-resolution profile photo hint, re-evaluated whenever the profile photo changes.
    val hintVm: LowResPhotoHintViewModel = viewModel(initializer = { LowResPhotoHintViewModel(container) })
    val hintState by hintVm.state.collectAsStateWithLifecycle()
    // The effect key joins the photo URL and the photo byte count, so a change such as "url|0" to
    // "url|2048" re-runs refresh. With no profile the key is null, and refresh receives a null
    // profile.
    LaunchedEffect(ui.profile?.let { "${it.photoURL}|${it.photoData?.size ?: 0}" }) { hintVm.refresh(ui.profile) }

    // Section is an enum, so rememberSaveable can store the choice in saved instance state, and
    // the selected tab survives rotation and process recreation.
    var section by rememberSaveable { mutableStateOf(Section.Summary) }
    // The effect runs on first composition and again whenever the value changes. The initial 0 is
    // ignored, so a restored History selection is kept. The caller must pass a new positive value,
    // for example 1 then 2, to force Summary again; repeating the same number does nothing.
    LaunchedEffect(summaryRequest) {
        if (summaryRequest > 0) section = Section.Summary
    }
    // getValue throws for a missing key, so any new Section entry needs a label here before the
    // segmented row can render it.
    val labels = mapOf(
        Section.Summary to stringResource(R.string.mygame_section_summary),
        Section.History to stringResource(R.string.mygame_section_history),
    )

    OnePadelScreen(
        title = stringResource(R.string.common_tab_my_game),
        actions = { OnePadelSettingsButton(onClick = onSettings, modifier = Modifier.testTag("myGame.settings")) },
    ) { inner ->
        Column(Modifier.padding(inner)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = OnePadelLayout.pageMargin, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Segments appear in Section.entries declaration order, and the width is capped at
                // maxContentWidth on wide screens.
                OnePadelSegmentedRow(
                    options = Section.entries,
                    selection = section,
                    onSelect = { section = it },
                    modifier = Modifier.widthIn(max = OnePadelLayout.maxContentWidth),
                    testTag = "myGame.section",
                ) { labels.getValue(it) }
            }
            // weight(1f) gives the refresh box the height left under the segmented row, so the
            // scrolling column inside has a bounded height. A pull calls vm.refresh, and the
            // indicator follows the isRefreshing flow.
            PullToRefreshBox(
                isRefreshing,
                { vm.refresh() },
                modifier = Modifier.weight(1f),
            ) {
                // Keying on section drops the remembered scroll state on each switch, so every
                // section opens scrolled to the top.
                key(section) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        OnePadelPageStack(spacing = 24.dp) {
                            when (section) {
                                Section.Summary -> SummaryTab(
                                    ui = ui,
                                    onOpenTournament = onOpenTournament,
                                    onOpenPerson = onOpenPerson,
                                    photoHint = {
                                        if (hintState.isShown) {
                                            // The hint's choose and dismiss actions go straight to
                                            // the hint view model as method references, and
                                            // hintState.isShown decides whether the card appears
                                            // at all.
                                            LowResPhotoHintCard(
                                                hintState,
                                                hintVm::choose,
                                                hintVm::dismiss,
                                            )
                                        }
                                    },
                                )
                                // History gets the view model itself rather than only the UI
                                // snapshot.
                                Section.History -> HistoryTab(ui = ui, viewModel = vm, onOpenTournament = onOpenTournament)
                            }
                        }
                    }
                }
            }
        }
    }
}

// MARK: - Summary (identity + your records)

@Composable
private fun SummaryTab(ui: MyGameUi, onOpenTournament: (String) -> Unit, onOpenPerson: (String) -> Unit, photoHint: @Composable () -> Unit) {
    // Identity header (with the photo hint) first, then the empty state when there are no records,
    // then Balance, Partners & Rivals, Trajectory and finally the Metrics charts.
    if (ui.hasProfile) {
        IdentityHeader(ui)
        photoHint() // Low-res photo hint, right under the identity header.
    }
    // This empty state does not depend on the profile, so a user with a profile but no records
    // sees the identity header followed by it.
    if (!ui.hasRecords) {
        OnePadelEmptyState(
            title = stringResource(R.string.mygame_empty_title),
            message = stringResource(R.string.mygame_empty_message, stringResource(R.string.common_term_one)),
            icon = Icons.Rounded.SportsTennis,
        )
    }
    // Profile gate: the player-dossier analytics (balance / partners & rivals / trajectory / metrics
    // charts) only show once the player has a profile.
    if (ui.hasProfile) {
        // Balance needs both a dossier and at least one filtered record. With filteredCount 0 the
        // section is skipped even when a dossier exists.
        ui.dossier?.let { if (ui.filteredCount > 0) BalanceSection(it) }
        // rememberOnePadelFaces() is called here without an id set, unlike the single-person set
        // built for the identity header.
        if (ui.partnersRivals.isNotEmpty()) CircleHighlightsSection(ui.partnersRivals, rememberOnePadelFaces(), onOpenPerson, stringResource(R.string.mygame_partners_rivals), "myGame.partnersRivals")
        // Trajectory sits under Balance / Partners & Rivals, above the Metrics charts: one card per
        // tournament in a peek pager.
        if (ui.dossier != null && ui.filteredCount > 0 && ui.trajectoryPages.isNotEmpty()) {
            TrajectoryPager(pages = ui.trajectoryPages, onOpenTournament = onOpenTournament)
        }
        // Metrics is limited to users with records, which adds to the profile gate above.
        if (ui.hasRecords) ChartsSection(ui)
    }
}

@Composable
private fun IdentityHeader(ui: MyGameUi) {
    // With no profile the header returns before composing anything.
    val p = ui.profile ?: return
    // The face lookup is seeded only with this player's id, which is the only face this header
    // draws.
    val faces = rememberOnePadelFaces(setOf(p.personID))
    val c = OnePadelTheme.colors
    // Own photos are passed as raw data and provider photos as a URL. With no photo the source is
    // null, which disables both the tap target and the viewer.
    val photoSource = when (val r = p.photo) {
        is UserProfile.Photo.Own -> r.data
        is UserProfile.Photo.Provider -> r.url
        UserProfile.Photo.None -> null
    }
    // Saved across configuration changes, so a viewer that was open is shown again after rotation.
    var viewerOpen by rememberSaveable { mutableStateOf(false) }
    // The viewer is composed only while both conditions hold, and its dismiss callback only resets
    // the flag.
    if (viewerOpen && photoSource != null) {
        OnePadelPhotoViewer(
            source = photoSource,
            description = stringResource(R.string.person_photo, p.name),
            onDismiss = { viewerOpen = false },
        )
    }
    // Avatar tap opens the photo viewer; without a photo the avatar isn't tappable. LocalOnePadelOpenPerson
    // is cleared so the avatar doesn't open the person on its own.
    val avatar: @Composable () -> Unit = {
        CompositionLocalProvider(LocalOnePadelOpenPerson provides null) {
            OnePadelAvatar(faces.face(p.name, p.personID), size = 56.dp)
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read here because stringResource is composable and cannot be called inside the
        // non-composable semantics block below.
        val avatarLabel = stringResource(R.string.mygame_view_my_photo)
        if (photoSource != null) {
            // Clipping before clickable keeps the ripple inside the circular avatar, and the
            // semantics label gives TalkBack a name for an image-only button.
            Box(
                Modifier
                    .clip(CircleShape)
                    .clickable(role = Role.Button) { viewerOpen = true }
                    .semantics { contentDescription = avatarLabel }
                    .testTag("myGame.photo"),
            ) { avatar() }
        } else {
            // Without a photo the bare avatar is drawn, with no click handler and no button role.
            avatar()
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(p.name, color = c.headers.title, style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp))
            // The metadata line appears only when an overall presentation exists. Otherwise the
            // name stands alone.
            ui.overall?.let { o ->
                Text(identityMetadata(o), color = c.details.metadata, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** My Game's Balance section. Three equal-width stat columns (matches / wins / titles) + a merged info
 *  line carrying win rate + podium count, plus an optional partial-coverage note. */
@Composable
private fun BalanceSection(dossier: PlayerDossier) {
    val c = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OnePadelSectionHeader(stringResource(R.string.mygame_balance))
        OnePadelCard(padding = 14.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Each stat takes weight(1f), so the three columns split the row width equally
                    // whatever their digit counts.
                    CompactStat(
                        value = dossier.matchesPlayed.toString(),
                        label = stringResource(R.string.mygame_stat_matches),
                        valueColor = c.headers.title,
                        modifier = Modifier.weight(1f),
                    )
                    CompactStat(
                        value = dossier.matchesWon.toString(),
                        label = stringResource(R.string.mygame_stat_wins),
                        valueColor = if (dossier.matchesWon > 0) c.results.favor else c.headers.title,
                        modifier = Modifier.weight(1f),
                    )
                    CompactStat(
                        value = dossier.championCount.toString(),
                        label = stringResource(R.string.mygame_stat_titles),
                        valueColor = if (dossier.championCount > 0) c.results.achievement else c.headers.title,
                        modifier = Modifier.weight(1f),
                    )
                }
                val winRate = dossier.winRate
                // The guard shows a no-matches message instead of a 0% rate. For example, a
                // winRate of 0.6667 becomes 66.67 and Math.round gives 67.
                val winRateText = if (dossier.matchesPlayed > 0)
                    stringResource(R.string.mygame_win_rate, Math.round(winRate * 100.0).toInt())
                else
                    stringResource(R.string.mygame_no_matches)
                // podiumCount is passed both as the plural quantity and as the format argument, so
                // 1 selects the singular form and prints "1".
                val podiums = pluralStringResource(R.plurals.mygame_podiums, dossier.podiumCount, dossier.podiumCount)
                Text(
                    text = "$winRateText · $podiums",
                    color = c.details.metadata,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The divider and the partial-coverage note appear only for the
                // PartiallyUnavailable case of the availability type. Any other case shows nothing
                // extra.
                if (dossier.competitiveResultsAvailability is DossierCompetitiveResultsAvailability.PartiallyUnavailable) {
                    OnePadelDivider()
                    Text(
                        text = stringResource(R.string.mygame_partial_results, stringResource(R.string.common_term_one)),
                        color = c.details.metadata,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun CompactStat(
    value: String,
    label: String,
    valueColor: Color,
    modifier: Modifier,
) {
    // mergeDescendants makes TalkBack read the value and label as one node, such as "12" followed
    // by the matches label.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = value,
            color = valueColor,
            style = MaterialTheme.typography.headlineSmall.tabular().copy(
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Text(
            text = label,
            color = OnePadelTheme.colors.content.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** My Game's Trajectory carousel — one [OnePadelPeekPager] page per trajectory, each page a card with a
 *  tappable header (tournament name, date line, place transition) above the [TrajectoryChart]. */
@Composable
private fun TrajectoryPager(
    pages: List<OnePadelMyGameCharts.TrajectoryPage>,
    onOpenTournament: (String) -> Unit,
) {
    Column(
        Modifier.testTag("myGame.trajectory"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OnePadelSectionHeader(title = stringResource(R.string.mygame_trajectory))
        // Pages are keyed by id, so a page keeps its identity and state when the list is reordered
        // or refreshed.
        OnePadelPeekPager(
            items = pages,
            key = { it.id },
        ) { page ->
            OnePadelCard(padding = 14.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    TrajectoryCardHeader(page = page, onOpenTournament = onOpenTournament)
                    TrajectoryChart(trajectory = page.trajectory)
                }
            }
        }
    }
}

/** Header of a trajectory card: tournament name with a chevron and a date / format line on the left,
 *  the start → end place transition on the right. The whole row opens the tournament and reads as one
 *  phrase in TalkBack. */
@Composable
private fun TrajectoryCardHeader(
    page: OnePadelMyGameCharts.TrajectoryPage,
    onOpenTournament: (String) -> Unit,
) {
    val c = OnePadelTheme.colors
    val spanish = rememberIsSpanish()
    val dialect = rememberDialect()
    val resources = LocalResources.current
    // The first configured locale formats the date, so the date follows the device's primary
    // language.
    val locale = LocalConfiguration.current.locales[0]
    val record = page.record
    val title = record.displayTitle(dialect)
    // listOfNotNull drops a null part, so when no format name is returned the line is just the
    // date, without a trailing separator.
    val dateLine = listOfNotNull(
        shortDate(record.dateEpochMillis, locale),
        formatNameUnlessTitle(record, resources, dialect),
    ).joinToString(" · ")
    // Missing start or end places become a dash in the spoken description, while PlaceTransition
    // still receives the raw nullable positions.
    val from = page.trajectory.startPosition?.toString() ?: "—"
    val to = page.trajectory.endPosition?.toString() ?: "—"
    // This single string replaces all child semantics of the row through clearAndSetSemantics, so
    // TalkBack says title, date line and places in one phrase.
    val cell = stringResource(R.string.mygame_trajectory_card_cd, title, dateLine, from, to)
    // Whole-row tournament hit target: name + date left, place transition right.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { onOpenTournament(record.id) }
            .testTag("myGame.trajectory.open.${record.id}")
            .clearAndSetSemantics { contentDescription = cell },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the width left over, so PlaceTransition keeps its natural width on
        // the right.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                // weight with fill false lets a long title shrink and wrap onto two lines with an
                // ellipsis, while a short title keeps its own width and the chevron sits right
                // after it.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = c.headers.title,
                    style = MaterialTheme.typography.titleSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Trailing disclosure chevron.
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = c.details.icon,
                )
            }
            // The date line is limited to one line, so a long format name is ellipsized rather
            // than pushing the card taller.
            Text(
                text = dateLine,
                color = c.details.metadata,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        PlaceTransition(
            start = page.trajectory.startPosition,
            end = page.trajectory.endPosition,
            isSpanish = spanish,
        )
    }
}

/** My Game's Metrics section: an invitation to complete the profile when there is none, otherwise the
 *  charts that have enough data, an empty state when none does, and [ui.hasLockedCharts] appends the
 *  locked-charts hint. */
@Composable
private fun ChartsSection(ui: MyGameUi) {
    // Without a profile only the invitation shows and the function returns, so neither the header
    // nor the charts are drawn.
    if (!ui.hasProfile) {
        OnePadelEmptyState(
            title = stringResource(R.string.mygame_profile_empty_title),
            message = stringResource(R.string.mygame_profile_empty_message),
            icon = Icons.Rounded.AccountCircle,
        )
        return
    }
    // Computed from the same three conditions that gate the charts below. For example, one session
    // with null weekdays and formats leaves anyChart false, and the charts empty state is shown.
    val anyChart = ui.sessions.size >= 2 || ui.weekdays != null || ui.formats != null
    OnePadelSectionHeader(title = stringResource(R.string.mygame_metrics))
    // The balance carousel needs at least two sessions, and with only one nothing is drawn for it.
    if (ui.sessions.size >= 2) BalanceCarousel(sessions = ui.sessions)
    ui.weekdays?.let { WeekdayChart(buckets = it) }
    ui.formats?.let { FormatStandingChart(standings = it) }
    if (!anyChart) {
        OnePadelEmptyState(
            title = stringResource(R.string.mygame_charts_empty_title),
            message = stringResource(R.string.mygame_charts_empty_message),
            icon = Icons.Rounded.SportsTennis,
        )
    }
    // The locked-charts hint is added last, even after the empty state when no chart qualified.
    if (ui.hasLockedCharts) LockedChartsHint()
}

/** "N records · month year – month year" line under the name in the identity header. */
@Composable
private fun identityMetadata(presentation: PlayerHistoryPresentation): String {
    // The count covers every record in the overall presentation, not the filtered subset.
    val count = presentation.records.size
    val noun = if (count == 1) stringResource(R.string.common_term_one)
    else stringResource(R.string.common_term_many)
    // Both branches build "count + space", so 1 yields "1 " plus the singular noun and 7 yields "7
    // " plus the plural noun.
    val countPart = (if (count == 1) "1 " else "$count ") + noun
    // Without a date range the line stops at the count part.
    val range = presentation.dateRange ?: return countPart
    val locale = LocalConfiguration.current.locales[0]
    val start = monthYear(range.first, locale)
    val end = monthYear(range.last, locale)
    // When both ends format to the same month and year, for example records only from one month, a
    // single date is shown instead of a range.
    return if (start == end) "$countPart · $start" else "$countPart · $start – $end"
}
