/*
 * Renders the setup step where a tournament format is picked: one row per format family, each
 * selectable, with an info button that opens a rules sheet. FormatStep decides the starting
 * choice, keeps the chosen raw value and the raw value of the format whose rules are open in
 * saveable state, and gives every FormatRow the same choose callback. Choosing a format stores it
 * on the organizer session and then moves on to the player list. FormatRow shows the family name,
 * a summary of the row's current format, and either a players chip alone or a variant picker
 * followed by the chip, which PlayersChip turns into visible and spoken text.
 */
package com.tellarex.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.People
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.format.FormatRulesSheet
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.organizer.MasterPage
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.TournamentFormatID

@Composable
fun FormatStep(
    organizer: OrganizerSession,
    state: OrganizerState,
    padding: PaddingValues,
) {
    // On the Home master page the step starts from the last used format; on any other page it
    // starts from the format already held in the organizer state.
    val initialFormat = if (state.currentMasterPage == MasterPage.Home) {
        organizer.loadLastUsedFormat()
    } else {
        state.selectedFormat
    }
    // The choice is kept as a raw string so rememberSaveable can restore it. The initializer runs
    // only on first composition, so later changes to initialFormat do not reset a choice the user
    // already made.
    var selectedRaw by rememberSaveable {
        mutableStateOf(initialFormat.rawValue)
    }
    // Null means no rules sheet is open; otherwise it holds the raw value of the format whose
    // rules are shown.
    var rulesFormatRaw by rememberSaveable { mutableStateOf<String?>(null) }
    // A raw value that no longer parses falls back to AMERICANO, so the rows always have a
    // selection to compare against.
    val selectedFormat = TournamentFormatID.fromRawValue(selectedRaw) ?: TournamentFormatID.AMERICANO
    // Keyed on organizer and selectedRaw, so the lambda is rebuilt when either changes. The order
    // is: record the choice locally, tell the session, then navigate, passing the title looked up
    // from the alias (a null alias is passed as an empty string).
    val onChoose: (TournamentFormatID) -> Unit = remember(organizer, selectedRaw) {
        { id ->
            selectedRaw = id.rawValue
            organizer.selectFormat(id)
            organizer.goToPlayerList(organizer.storedTitle(organizer.tournamentAlias.orEmpty()))
        }
    }
    SetupStepLayout(padding = padding) {
        SetupProgress(SetupStep.Format)
        Column {
            SetupFormats.families.forEachIndexed { index, family ->
                if (index > 0) OnePadelDivider()
                // A family whose variants include the selection shows that variant; every other
                // family shows its lead. For example, after picking a non-lead variant of one
                // family, that row shows the variant while all other rows show their leads.
                val rowFormat = if (family.variants.contains(selectedFormat)) selectedFormat else family.lead
                // onSeeRules is remembered per rowFormat and opens the sheet for the format the
                // row currently shows, not always the lead.
                FormatRow(
                    family = family,
                    rowFormat = rowFormat,
                    selected = family.variants.contains(selectedFormat),
                    onSelect = onChoose,
                    onSeeRules = remember(rowFormat) { { rulesFormatRaw = rowFormat.rawValue } },
                )
            }
        }
    }
    // The sheet shows only while rulesFormatRaw is set and parses; its dismiss callback clears the
    // value, which removes the sheet on the next composition.
    rulesFormatRaw?.let { raw ->
        TournamentFormatID.fromRawValue(raw)?.let { format ->
            FormatRulesSheet(format) { rulesFormatRaw = null }
        }
    }
}

@Composable
private fun FormatRow(
    family: SetupFormats.Family,
    rowFormat: TournamentFormatID,
    selected: Boolean,
    onSelect: (TournamentFormatID) -> Unit,
    onSeeRules: () -> Unit,
) {
    val c = OnePadelTheme.colors
    // The description follows the row's current variant, while the title comes from the family
    // lead, so the heading stays the same whichever variant is picked.
    val descriptor = SetupFormats.descriptor(rowFormat)
    val displayName = SetupFormats.descriptor(family.lead).localizedName()
    val summary = buildString {
        append(formatDescription(descriptor))
        // The extra round-robin sentence is added only when the row shows ROUND_ROBIN_FIXED inside
        // a family that has variants.
        if (rowFormat == TournamentFormatID.ROUND_ROBIN_FIXED && family.hasVariants) {
            append(" ")
            append(stringResource(R.string.setup_format_also_round_robin))
        }
    }
    // The selected row is marked by a filled background in the control shape; other rows stay
    // transparent.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) c.onCourt.selectedField else Color.Transparent,
                OnePadelLayout.controlShape,
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this inner row is selectable, so tapping the info button opens the rules
            // without choosing the format. Tapping an unselected family chooses its lead. The test
            // tag uses the lead's raw value, so it stays stable across variants.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { onSelect(rowFormat) },
                    )
                    .testTag("format.row.${family.lead.rawValue}"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The check icon stays in the layout at alpha 0 when not selected, so the text
                // does not shift on selection. Its 18sp size is converted to dp so it scales with
                // the font size.
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(LocalDensity.current.run { 18.sp.toDp() })
                        .alpha(if (selected) 1f else 0f),
                    tint = c.actions.selection,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        displayName,
                        color = if (selected) c.actions.selection else c.headers.title,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(summary, color = c.content.secondary, style = MaterialTheme.typography.bodyMedium)
                    // Families without variants show the chip here; families with variants show it
                    // under the variant picker instead.
                    if (!family.hasVariants) {
                        PlayersChip(rowFormat)
                    }
                }
            }
            // This tag uses rowFormat, so it changes when a different variant is picked.
            IconButton(
                onClick = onSeeRules,
                modifier = Modifier.testTag("format.rules.${rowFormat.rawValue}"),
            ) {
                Icon(
                    Icons.Outlined.Info,
                    contentDescription = stringResource(R.string.setup_see_rules_of, displayName),
                    tint = c.content.link,
                )
            }
        }
        if (family.hasVariants) {
            val variantLabel = stringResource(R.string.setup_variant_label)
            // Names are built once per composition. getValue cannot miss, because the segmented
            // row's options are the same variants list.
            val names = family.variants.associateWith { variantName(it) }
            Column(
                modifier = Modifier.padding(start = 10.dp + LocalDensity.current.run { 18.sp.toDp() }, end = 52.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The row carries a single variant label for screen readers.
                OnePadelSegmentedRow(
                    options = family.variants,
                    selection = rowFormat,
                    onSelect = onSelect,
                    testTag = "format.variants.${family.lead.rawValue}",
                    optionTag = { "format.variant.${it.rawValue}" },
                    label = { names.getValue(it) },
                    modifier = Modifier.semantics {
                        contentDescription = variantLabel
                    }
                )
                // The chip follows rowFormat, so it updates as the variant changes.
                PlayersChip(rowFormat)
            }
        }
    }
}

@Composable
private fun PlayersChip(format: TournamentFormatID) {
    val c = OnePadelTheme.colors
    val chip = SetupFormats.playersChip(format)
    // Both when blocks must cover every PlayersChip kind; adding a kind means adding both a
    // visible text and a spoken text.
    val text = when (chip) {
        is SetupFormats.PlayersChip.AtLeast -> stringResource(R.string.setup_players_chip_at_least, chip.minimum)
        is SetupFormats.PlayersChip.Monrad -> stringResource(R.string.setup_players_chip_monrad)
        is SetupFormats.PlayersChip.BeatTheBox -> stringResource(R.string.setup_players_chip_beat_the_box)
    }
    // Spoken text is kept separate from the compact visible label.
    val accessibility = when (chip) {
        is SetupFormats.PlayersChip.AtLeast -> stringResource(R.string.setup_min_players, chip.minimum)
        is SetupFormats.PlayersChip.Monrad -> stringResource(R.string.setup_players_spoken_monrad)
        is SetupFormats.PlayersChip.BeatTheBox -> stringResource(R.string.setup_players_spoken_beat_the_box)
    }
    // clearAndSetSemantics drops the Text's own semantics, so screen readers hear only the
    // accessibility string; the icon has no description for the same reason.
    Row(
        modifier = Modifier
            .background(c.surfaces.grouped, CircleShape)
            .padding(horizontal = 9.dp, vertical = 5.dp)
            .testTag("format.minimumPlayers.${format.rawValue}")
            .clearAndSetSemantics { contentDescription = accessibility },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = c.details.metadata,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        // The 16sp icon size is converted to dp so the icon scales with the label text.
        Icon(
            Icons.Rounded.People,
            contentDescription = null,
            modifier = Modifier.size(LocalDensity.current.run { 16.sp.toDp() }),
            tint = c.details.metadata,
        )
    }
}
