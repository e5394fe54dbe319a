/*
 * Renders the rules step of tournament setup and starts the tournament from its generate button.
 * It reads the organizer's state and derives from it the court range, the round cap and the
 * starting minutes. Courts, rounds, minutes and whether the tiebreak sheet is open are kept as
 * local saveable state, seeded once from the state or from stored preferences. Partner mode,
 * champion rule and tiebreak order are written straight back to the organizer. Changing courts
 * recomputes the recommended rounds, and generating stores per-round minutes under a key that
 * depends on the format kind.
 */
package com.tellarex.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.feature.court.CourtSheetHeader
import com.tellarex.app.platform.round.OnePadelAlertsPrompt
import com.tellarex.app.platform.round.OnePadelAlertsPromptContext
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelChoiceList
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.FormatValidationError
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.StandingsTiebreakOrder
import com.tellarex.engine.TournamentFormatID

import kotlin.math.max
import kotlin.math.min

/**
 * Ladder formats and other per-round formats keep separate last-used minutes, so each restores its
 * own value instead of sharing one.
 */
private const val LAST_LADDER_MINUTES_KEY = "lastLadderMinutes"
private const val LAST_MINUTES_KEY = "lastTimeMinutes"

/** Rules step: format facts (courts, rounds, minutes, tiebreak, champion rule, KOC partners), creation error, generate. */
@Composable
fun RulesStep(
    organizer: OrganizerSession,
    state: OrganizerState,
    padding: PaddingValues,
) {
    val container = rememberAppContainer()
    val documents = container.documents

    // Keyed on isKOCLadderFormat, so it reruns only when ladder status flips. It fills in a
    // partner mode only when none is set, using the saved preference or DEFAULT, so an existing
    // choice is never overwritten.
    LaunchedEffect(state.isKOCLadderFormat) {
        if (state.isKOCLadderFormat && state.kocPartnerMode == null) {
            organizer.setKOCPartnerMode(container.standingsPreferences.lastKOCPartnerMode ?: KOCPartnerMode.DEFAULT)
        }
    }

    val descriptor = state.formatDescriptor
    // Only non-blank pending names count, so empty entry rows don't widen the court range or
    // change round recommendations.
    val players = state.pendingPlayerNames.count { it.isNotBlank() }
    // An organizer that already has configured rounds and players counts as a setup to restore, so
    // courts, rounds and minutes are seeded from it rather than from recommendations.
    val hasManualSetup = state.totalConfiguredRounds > 0 && state.players.isNotEmpty()
    val availableCourts = organizer.courtRange(players)
    // The courts counter appears only when the range holds more than one value. For example, 2..3
    // shows it and 2..2 hides it.
    val hasCourtChoice = availableCourts.first < availableCourts.last

    // Saveable state without keys computes its initial value once and keeps it across recreation,
    // so a later player-count change doesn't reseed it. That is why the next line clamps it.
    var courtCount by rememberSaveable {
        mutableIntStateOf(SetupFormats.courts(state.selectedFormat, players, if (hasManualSetup) state.courtCount else null))
    }
    // Clamps without writing back. For example, a stored 4 with an available range of 1..3 shows
    // and uses 3, while courtCount itself stays 4.
    val selectedCourts = courtCount.coerceIn(availableCourts)
    // The round cap takes maxUsefulRounds, or 20 when that is null, limits it to 20 and raises it
    // to at least 1. For example, 35 gives 20, 0 gives 1 and null gives 20.
    val maximum = max(1, min(organizer.maxUsefulRounds(players, selectedCourts) ?: 20, 20))
    // Seeded once, with either the restored total or the recommendation clamped into 1..maximum as
    // it stood at that moment.
    var rounds by rememberSaveable {
        mutableIntStateOf(
            if (hasManualSetup) state.totalConfiguredRounds.coerceIn(1, maximum)
            else organizer.recommendedRounds(players, selectedCourts).coerceIn(1, maximum),
        )
    }
    var minutes by rememberSaveable {
        mutableIntStateOf(
            if (hasManualSetup) {
                // Prefers the remaining time, falls back to the first round's duration in seconds,
                // and uses 0 when there are no rounds.
                val timeRemaining = if (state.timeRemaining > 0) state.timeRemaining else (state.rounds.firstOrNull()?.durationSeconds ?: 0)
                // Converts seconds to whole minutes, never below 1. For example, 90 s gives 1 and
                // 0 s also gives 1.
                val restored = max(1, timeRemaining / 60)
                // Uses the same ranges as the minute counters below. For example, a restored 1
                // becomes 20 for session duration or 5 for per-round time.
                if (descriptor.supportsSessionDuration) restored.coerceIn(20, 180) else restored.coerceIn(5, 45)
            } else if (descriptor.supportsSessionDuration) {
                // Session-duration formats always start at 60 and never read the stored per-round
                // minutes.
                60
            } else {
                // A missing or non-numeric stored value falls back to 15 for ladders or 12
                // otherwise. The result is then clamped to 5..45, so a stored "60" becomes 45.
                val key = if (state.isKOCLadderFormat) LAST_LADDER_MINUTES_KEY else LAST_MINUTES_KEY
                (documents.read(key)?.toIntOrNull() ?: if (state.isKOCLadderFormat) 15 else 12).coerceIn(5, 45)
            },
        )
    }
    // Only records whether the tiebreak sheet is open; saving it keeps the sheet open across
    // recreation.
    var tiebreakSheet by rememberSaveable { mutableStateOf(false) }
    // When true, the generate button is disabled and a not-a-multiple-of-2 notice is shown below.
    val oddPairPartners = SetupFormats.oddFixedPairs(state.selectedFormat, state.kocPartnerMode, players)

    // On generate, minutes become seconds with a floor of 60, and rounds become 1 for formats
    // without rounds. Courts are sent as null when there is no choice or the top of the range is
    // picked (3 of 1..3 gives null); otherwise the explicit count is sent.
    SetupStepLayout(
        padding = padding,
        bottomBar = {
            OnePadelPrimaryButton(
                text = stringResource(R.string.setup_generate),
                onClick = {
                    if (descriptor.supportsTimePerRound) {
                        // Only per-round minutes are persisted. Session-duration minutes are never
                        // written, so they can't become the next per-round default.
                        documents.write(
                            if (state.isKOCLadderFormat) LAST_LADDER_MINUTES_KEY else LAST_MINUTES_KEY,
                            minutes.toString(),
                        )
                    }
                    val requestedCourts = if (!hasCourtChoice || selectedCourts >= availableCourts.last) null else selectedCourts
                    organizer.startTournament(
                        max(60, minutes * 60),
                        if (descriptor.supportsRounds) rounds else 1,
                        requestedCourts,
                    )
                },
                modifier = Modifier.testTag("config.generate"),
                enabled = !oddPairPartners,
            )
        },
    ) {
        // The test tag sits on the format title, which is the descriptor's localized name.
        SetupStepHeader(SetupStep.Rules, descriptor.localizedName(), "config.format")
        if (state.isKOCLadderFormat) {
            // Shows DEFAULT until the launched effect has written a mode into the state.
            KocPartnersSection(state.kocPartnerMode ?: KOCPartnerMode.DEFAULT) { organizer.setKOCPartnerMode(it) }
        }
        if (hasCourtChoice) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SetupCounterRow(
                    title = stringResource(R.string.setup_courts_label),
                    value = selectedCourts,
                    range = availableCourts,
                    decreaseTag = "config.courts.decrement",
                    increaseTag = "config.courts.increment",
                    onChange = { courts ->
                        courtCount = courts
                        val nextMaximum = max(1, min(organizer.maxUsefulRounds(players, courts) ?: 20, 20))
                        rounds = organizer.recommendedRounds(players, courts).coerceIn(1, nextMaximum)
                    },
                )
                Text(
                    stringResource(R.string.setup_courts_rest_hint),
                    color = OnePadelTheme.colors.content.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The upper bound follows maximum, which is recomputed on each composition from the
        // clamped court count.
        if (descriptor.supportsRounds) {
            SetupCounterRow(
                title = stringResource(R.string.setup_rounds_label),
                value = rounds,
                range = 1..maximum,
                decreaseTag = "config.rounds.decrement",
                increaseTag = "config.rounds.increment",
                onChange = { rounds = it },
            )
        }
        // Both minute sections edit the same minutes value. Their ranges match the clamps applied
        // when it was seeded.
        if (descriptor.supportsTimePerRound) {
            MinutesSection(stringResource(R.string.setup_minutes_per_round), minutes, 5..45) { minutes = it }
        }
        if (descriptor.supportsSessionDuration) {
            MinutesSection(
                title = stringResource(R.string.setup_session_minutes, stringResource(R.string.common_term_one)),
                minutes = minutes,
                range = 20..180,
                onChangeMinutes = { minutes = it },
            )
        }
        // The alerts prompt is shown for every format except the queue king-of-court one.
        if (state.selectedFormat != TournamentFormatID.QUEUE_KING_OF_COURT) {
            OnePadelAlertsPrompt(OnePadelAlertsPromptContext.Round)
        }
        // Hidden for fixed-pair formats. Tapping only sets the flag; the sheet itself is composed
        // after the layout.
        if (!descriptor.hasFixedPairs) {
            TiebreakRow(state.standingsTiebreakOrder) { tiebreakSheet = true }
        }
        if (state.isKOCLadderFormat) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OnePadelSectionHeader(stringResource(R.string.setup_koc_champion_label))
                // Built from CHAMPION_RULES, the same list passed as options, so getValue always
                // finds a label for each option.
                val championNames = CHAMPION_RULES.associateWith { it.localizedName() }
                OnePadelChoiceList(
                    options = CHAMPION_RULES,
                    selected = state.kocChampionRule,
                    onSelect = { organizer.setKOCChampionRule(it) },
                    modifier = Modifier.testTag("config.kocChampionRule"),
                    label = { championNames.getValue(it) },
                )
            }
        }
        if (oddPairPartners) {
            SetupNotice(
                messages = listOf(validationText(FormatValidationError.PlayerCountNotMultiple(2))),
                modifier = Modifier.testTag("config.kocPartners.odd"),
            )
        }
        // Shown only when the organizer holds an error that maps to setup text.
        state.error?.setupText()?.let {
            SetupNotice(messages = listOf(it), modifier = Modifier.testTag("config.error"))
        }
    }
    // Composed outside the step layout. Order changes go straight to the organizer while the sheet
    // stays open, and dismissing clears the flag.
    if (tiebreakSheet) {
        TiebreakOrderSheet(state.standingsTiebreakOrder, { organizer.setStandingsTiebreakOrder(it) }) { tiebreakSheet = false }
    }
}

@Composable
private fun TiebreakRow(order: StandingsTiebreakOrder, onClick: () -> Unit) {
    // The whole row is a single button. The chevron has no content description, so the header text
    // labels it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("config.tiebreakOrder.row"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1f pushes the chevron to the trailing edge. The subtitle summarizes the
        // current order.
        OnePadelSectionHeader(
            title = stringResource(R.string.setup_tiebreak_row),
            modifier = Modifier.weight(1f),
            subtitle = order.summary(),
        )
        Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = OnePadelTheme.colors.details.icon)
    }
}

/** The tiebreak reorder surface, presented from the rules row. */
@Composable
private fun TiebreakOrderSheet(
    order: StandingsTiebreakOrder,
    onOrderChange: (StandingsTiebreakOrder) -> Unit,
    onDismiss: () -> Unit,
) {
    // The header's Done action reuses onDismiss, so it closes the sheet the same way as the
    // sheet's own dismissal.
    OnePadelSheet(onDismiss = onDismiss) {
        CourtSheetHeader(
            title = stringResource(R.string.setup_tiebreak_label),
            trailing = stringResource(R.string.common_done) to onDismiss,
        )
        Column(
            modifier = Modifier.navigationBarsPadding().padding(horizontal = OnePadelLayout.pageMargin).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.setup_tiebreak_hint),
                color = OnePadelTheme.colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each edit in the list calls onOrderChange with the new order. The sheet holds no
            // copy of the order.
            TiebreakOrderList(order, onOrderChange, modifier = Modifier.testTag("config.tiebreakOrder"))
        }
    }
}

/**
 * Fixes which champion rules are offered and in what order. No other rule can be picked from this
 * screen.
 */
private val CHAMPION_RULES: List<KOCChampionRule> = listOf(
    KOCChampionRule.STANDINGS_LEADER,
    KOCChampionRule.LAST_COURT_WINNER,
)

/** The KOC partner-mode picker. */
@Composable
private fun KocPartnersSection(mode: KOCPartnerMode, onChoose: (KOCPartnerMode) -> Unit) {
    val colors = OnePadelTheme.colors
    // Passed into both the fixed-partner title and detail strings as their format argument.
    val one = stringResource(R.string.common_term_one)
    Column(
        modifier = Modifier.testTag("config.kocPartners"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OnePadelSectionHeader(stringResource(R.string.setup_koc_partners_label))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaces.grouped, OnePadelLayout.controlShape)
                .padding(horizontal = 12.dp),
        ) {
            // Iterates every KOCPartnerMode entry in declaration order, with a divider before each
            // row except the first.
            for ((index, option) in KOCPartnerMode.entries.withIndex()) {
                if (index > 0) OnePadelDivider()
                val selected = mode == option
                // selectable with a RadioButton role gives each row radio semantics. The minimum
                // height keeps the touch target, and the test tag uses the entry's rawValue.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                        .selectable(selected = selected, role = Role.RadioButton) { onChoose(option) }
                        .padding(vertical = 10.dp)
                        .testTag("config.kocPartners.${option.rawValue}"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Any option other than ROTATING gets the fixed-partner strings.
                        Text(
                            text = if (option == KOCPartnerMode.ROTATING) {
                                stringResource(R.string.setup_koc_partners_rotating_title)
                            } else {
                                stringResource(R.string.setup_koc_partners_fixed_title, one)
                            },
                            color = if (selected) colors.actions.selection else colors.headers.title,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = if (option == KOCPartnerMode.ROTATING) {
                                stringResource(R.string.setup_koc_partners_rotating_detail)
                            } else {
                                stringResource(R.string.setup_koc_partners_fixed_detail, one)
                            },
                            color = colors.content.secondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The icon is decorative; selection state is exposed through selectable on the
                    // row.
                    Icon(
                        imageVector = if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                        contentDescription = null,
                        tint = if (selected) colors.actions.selection else colors.details.icon,
                    )
                }
            }
        }
    }
}

@Composable
private fun MinutesSection(
    title: String,
    minutes: Int,
    range: IntRange,
    onChangeMinutes: (Int) -> Unit,
) {
    // Both minute counters go through here, so they share the same decrement and increment test
    // tags whichever one is shown.
    SetupCounterRow(
        title = title,
        value = minutes,
        range = range,
        decreaseTag = "config.minutes.decrement",
        increaseTag = "config.minutes.increment",
        onChange = onChangeMinutes,
    )
}
