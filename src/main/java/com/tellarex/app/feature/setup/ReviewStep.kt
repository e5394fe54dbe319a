/*
 * Renders the final setup step, where the organizer checks a tournament and then starts it.
 * ReviewStep reads OrganizerSession and OrganizerState and asks SetupFormats for the summary
 * figures, the court layout and whether later rounds fold. It passes the results to private
 * composables: SummaryCard and Figure show the counts, RoundBlock or KocPreview show who plays on
 * which court, and Disclosure opens and closes the later-rounds and rules sections. Alias edits go
 * back to the session on every keystroke, and the start button calls startTournamentFromReady
 * before onStarted.
 */
package com.tellarex.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.feature.court.pairName
import com.tellarex.app.ui.components.OnePadelAliasField
import com.tellarex.app.ui.components.OnePadelRetaNameLine
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.format.formatRulesContent
import com.tellarex.app.ui.format.RuleBullet
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.Player
import com.tellarex.engine.Round

/**
 * Repasar y comenzar: nombre y alias del torneo, resumen de cifras, primera
 * ronda (o vista previa de pistas en formatos por sesión) y secciones
 * plegables con el resto de rondas y las reglas.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun ReviewStep(
    organizer: OrganizerSession,
    state: OrganizerState,
    padding: PaddingValues,
    onStarted: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val descriptor = state.formatDescriptor
    // The alias draft is seeded once from the session, with null becoming an empty field.
    // rememberSaveable keeps the draft and both expand flags across configuration changes and
    // process recreation.
    var alias by rememberSaveable { mutableStateOf(organizer.tournamentAlias ?: "") }
    var roundsExpanded by rememberSaveable { mutableStateOf(false) }
    var rulesExpanded by rememberSaveable { mutableStateOf(false) }
    val firstRound = state.rounds.firstOrNull()
    // The first round's duration is used when one exists, otherwise the remaining time; the
    // seconds are divided by 60 for display, so 1800 becomes 30.
    val roundMinutes =
        (firstRound?.durationSeconds ?: state.timeRemaining) / 60
    val kocLayout = SetupFormats.kocLayout(
        state.selectedFormat, state.players.size, state.courtCount,
    )
    // firstRoundMatches is null when there are no rounds yet, so SetupFormats must supply the
    // figures without a match count.
    val figures = SetupFormats.reviewFigures(
        descriptor = descriptor,
        playerCount = state.players.size,
        firstRoundMatches = firstRound?.matches?.size,
        totalRounds = state.totalRounds,
        minutes = roundMinutes,
        chosenCourts = state.courtCount,
    )
    val imbalance = state.matchBalanceNotice

    SetupStepLayout(
        padding,
        bottomBar = {
            OnePadelPrimaryButton(
                text = stringResource(R.string.setup_start, stringResource(R.string.common_term_one)),
                onClick = remember(organizer, onStarted) { {
                    organizer.startTournamentFromReady()
                    onStarted()
                } },
                modifier = Modifier.testTag("ready.start"),
            )
        },
    ) {
        SetupStepHeader(SetupStep.Review)

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OnePadelRetaNameLine(name = organizer.tournamentName, testTag = "ready.name")
            OnePadelAliasField(
                alias = alias,
                onAliasChange = remember(organizer) { { value ->
                    alias = value
                    // The local alias is set first so the field echoes exactly what was typed. The
                    // title comes from storedTitle and falls back to an empty string when that
                    // returns null.
                    organizer.tournamentTitle = organizer.storedTitle(value) ?: ""
                } },
                testTag = "ready.alias",
            )
        }

        SummaryCard(formatName = descriptor.localizedName(), figures = figures)

        // The notice appears only when the state reports an imbalance. The count is passed twice:
        // once to pick the plural form and once as the format argument.
        imbalance?.let { notice ->
            SetupNotice(
                messages = listOf(
                    pluralStringResource(
                        R.plurals.setup_review_fewer_matches,
                        notice.playersWithFewerMatches,
                        notice.playersWithFewerMatches,
                    ),
                ),
                modifier = Modifier.testTag("ready.matchBalanceNotice"),
            )
        }

        // There are three cases. Session-duration formats preview the court layout instead of
        // rounds. Other formats with no rounds yet show an empty state. Otherwise the first round
        // is shown, with a note when later pairings depend on results.
        if (descriptor.supportsSessionDuration) {
            KocPreview(players = state.players, layout = kocLayout)
        } else if (state.rounds.isEmpty()) {
            OnePadelEmptyState(
                title = stringResource(R.string.setup_schedule_label),
                message = stringResource(R.string.setup_dynamic_schedule_note),
                icon = Icons.Rounded.CalendarMonth,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                RoundBlock(round = state.rounds.first(), players = state.players)
                if (SetupFormats.dependsOnResults(state.selectedFormat)) {
                    Text(
                        text = stringResource(R.string.setup_dynamic_schedule_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.details.metadata,
                    )
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The disclosure title counts every round, but the expanded list skips the first one
            // because it is already shown above.
            if (SetupFormats.foldsLaterRounds(descriptor, state.rounds.size)) {
                Disclosure(
                    title = stringResource(R.string.setup_see_all_rounds, state.rounds.size),
                    isOpen = roundsExpanded,
                    testTag = "ready.allRounds",
                    onToggle = remember(roundsExpanded) { { roundsExpanded = !roundsExpanded } },
                )
                if (roundsExpanded) {
                    Column(
                        modifier = Modifier.padding(bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        state.rounds.drop(1).forEach { round ->
                            RoundBlock(round = round, players = state.players)
                        }
                    }
                }
                OnePadelDivider()
            }
            Disclosure(
                title = stringResource(R.string.setup_rules_summary),
                isOpen = rulesExpanded,
                testTag = "ready.rules",
                onToggle = remember(rulesExpanded) { { rulesExpanded = !rulesExpanded } },
            )
            // The rules content is only computed while the section is open.
            if (rulesExpanded) {
                Column(
                    modifier = Modifier.padding(bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val rules = formatRulesContent(
                        format = state.selectedFormat,
                        playerCount = state.players.size,
                        rounds = state.totalRounds,
                        courtCount = state.courtCount,
                    )
                    rules.rules.forEach { rule ->
                        RuleBullet(rule, Modifier, true)
                    }
                    Text(
                        text = stringResource(R.string.setup_free_points_body),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.details.metadata,
                    )
                }
            }
        }
    }
}

/**
 * Builds three or four figures: people, courts, then either session minutes (when the figures have
 * no round count) or rounds plus minutes per round. It lays them out in equal-width cells inside a
 * card.
 */
@Composable
private fun SummaryCard(formatName: String, figures: SetupFormats.ReviewFigures) {
    val rounds = figures.rounds
    val items = mutableListOf<Pair<String, String>>().apply {
        add(figures.people.toString() to stringResource(R.string.setup_review_people))
        add(
            figures.courts.toString() to
                pluralStringResource(R.plurals.setup_review_courts, figures.courts),
        )
        if (rounds == null) {
            add(
                figures.minutes.toString() to
                    stringResource(R.string.setup_review_session_minutes, stringResource(R.string.common_term_one)),
            )
        } else {
            add(rounds.toString() to pluralStringResource(R.plurals.setup_review_rounds, rounds))
            add(
                figures.minutes.toString() to
                    stringResource(R.string.setup_review_minutes_per_round),
            )
        }
    }
    // With normal text all figures share one row; with accessibility text sizes they wrap into
    // rows of two. For example, four figures give two rows of two.
    val columns = if (isAccessibilityTextSize()) 2 else items.size
    OnePadelCard(
        padding = 16.dp,
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        Text(
            text = formatName,
            style = MaterialTheme.typography.titleMedium,
            color = OnePadelTheme.colors.headers.title,
            modifier = Modifier.testTag("ready.format"),
        )
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Filas de `columns` cifras: una sola fila en texto normal, dos
            // columnas en texto a11y. Los huecos rellenan para que las celdas
            // reales repartan el ancho en porciones iguales.
            items.chunked(columns).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { (value, label) ->
                        Figure(
                            value = value,
                            label = label,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Pads a short last row with empty weighted spacers so its cells keep the same
                    // width as full rows. For example, three figures at accessibility size give a
                    // second row of one figure and one spacer.
                    repeat(columns - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Stacks a bold tabular number above its small label. The caller's modifier carries the weight
 * that sizes the cell.
 */
@Composable
private fun Figure(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold).tabular(),
            color = OnePadelTheme.colors.headers.brand,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = OnePadelTheme.colors.content.secondary,
        )
    }
}

@Composable
private fun Disclosure(title: String, isOpen: Boolean, testTag: String, onToggle: () -> Unit) {
    // Open or closed is exposed as a state description rather than in the title, so the spoken
    // label stays the same when toggled.
    val stateText = stringResource(
        if (isOpen) R.string.setup_disclosure_open else R.string.setup_disclosure_closed,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onToggle)
            .semantics(mergeDescendants = false) {
                stateDescription = stateText
            }
            .testTag(testTag)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = OnePadelTheme.colors.headers.title,
        )
        // The icon has no content description because the row's state description already conveys
        // it. The chevron turns 90 degrees when open.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.rotate(if (isOpen) 90f else 0f),
            tint = OnePadelTheme.colors.details.icon,
        )
    }
}

/**
 * Shows one round as a labelled card of courts followed by a line naming the players who sit out.
 */
@Composable
@Suppress("LongMethod")
private fun RoundBlock(round: Round, players: List<Player>) {
    // Jugadores que no aparecen en ninguna pareja de la ronda.
    val playingIds = round.matches.flatMap { it.pair1 + it.pair2 }.map { it.id }.toSet()
    // Resting players keep their order in the players list. For example, ten players and two
    // matches leave eight ids in play and two names in the resting line.
    val resting = players.filter { it.id !in playingIds }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OnePadelOverline(stringResource(R.string.setup_round_section, round.number))
        CourtsCard {
            round.matches.forEachIndexed { index, match ->
                if (index > 0) OnePadelDivider(Modifier.padding(vertical = 12.dp))
                // Court numbers come from the match position in the round, starting at 1, not from
                // any field of the match.
                CourtMatch(number = index + 1, pairA = match.pair1, pairB = match.pair2)
            }
        }
        // The resting line is left out entirely when everyone plays.
        if (resting.isNotEmpty()) {
            RestingLine(stringResource(R.string.setup_resting_label, names(resting)))
        }
    }
}

/**
 * Previews the session-format layout by filling courts in player-list order and listing the
 * overflow as a queue.
 */
@Composable
private fun KocPreview(players: List<Player>, layout: SetupFormats.KocLayout) {
    // Cuatro jugadores por pista; el resto queda en cola.
    val inPlay = players.take(layout.courts * 4)
    val queue = players.drop(layout.courts * 4)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CourtsCard {
            repeat(layout.courts) { court ->
                val cell = inPlay.drop(court * 4)
                    .take(4)
                if (court > 0) OnePadelDivider(Modifier.padding(vertical = 12.dp))
                // The first two players of a cell form one pair and the rest form the other.
                CourtMatch(number = court + 1, pairA = cell.take(2), pairB = cell.drop(2))
            }
        }
        if (queue.isNotEmpty()) {
            RestingLine(stringResource(R.string.setup_queue_label, names(queue)))
        }
        // The session schedule note is always shown, even when there is no queue.
        RestingLine(stringResource(R.string.setup_session_schedule_note))
    }
}

/**
 * Wraps court rows in a full-width grouped-surface background with the shared card shape and inner
 * padding.
 */
@Composable
private fun CourtsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(OnePadelTheme.colors.surfaces.grouped, OnePadelLayout.cardShape)
            .padding(16.dp),
    ) {
        content()
    }
}

/**
 * Merges court label, both pair names and the versus text into one accessibility node, so a court
 * is read as a single match.
 */
@Composable
private fun CourtMatch(number: Int, pairA: List<Player>, pairB: List<Player>) {
    val colors = OnePadelTheme.colors
    val nameStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
    Column(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = stringResource(R.string.setup_court_label, number),
            style = MaterialTheme.typography.bodySmall,
            color = colors.details.metadata,
        )
        Text(
            pairA.pairName(),
            style = nameStyle,
            color = colors.headers.title,
        )
        Text(
            text = stringResource(R.string.setup_versus),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.content.secondary,
        )
        Text(
            pairB.pairName(),
            style = nameStyle,
            color = colors.headers.title,
        )
    }
}

@Composable
private fun RestingLine(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = OnePadelTheme.colors.details.metadata,
    )
}

/**
 * Joins names with a comma and space in list order; callers only pass non-empty lists.
 */
private fun names(players: List<Player>): String = players.joinToString(", ") { it.name }
