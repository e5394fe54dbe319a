/*
 * Renders the history tab of the "Mi Partida" screen: a section header with a filter menu, then
 * either an empty state or a divided list of tournament rows. HistoryTab reads the active filter
 * from viewModel.historyFilter and sends a new choice back through viewModel.setFilter. It shows
 * ui.historyEntries as given, without filtering them here. Champion faces are resolved once for
 * the whole list and handed to each HistoryRow. Each row works out the user's own finish from the
 * profile's PersonID and builds a single spoken description that replaces the semantics of its
 * children.
 */
package com.tellarex.app.feature.mygame

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelFinishPlace
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.finishPlaceSpoken
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.format.formatNameUnlessTitle
import com.tellarex.app.ui.format.rememberDialect
import com.tellarex.app.ui.format.rememberIsSpanish
import com.tellarex.app.ui.format.shortDate
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelHistoryFilter
import com.tellarex.core.results.PlayerDossierBuilder
import com.tellarex.engine.PersonID

/* Mi Partida — Historial: cabecera con menu de filtro y lista de torneos (titulo + fecha, alias,
   ganador). Cada fila muestra el puesto final del jugador cuando lo hay; si no, el numero de
   jugadores y el formato. */

@Composable
internal fun HistoryTab(ui: MyGameUi, viewModel: MyGameViewModel, onOpenTournament: (String) -> Unit) {
    // Collected with lifecycle awareness, so the flow is only observed while the screen is active.
    // The value drives both the header pill and which empty-state message appears.
    val filter by viewModel.historyFilter.collectAsStateWithLifecycle()
    // When there is no profile this stays null, so no row computes a finish and every row falls
    // back to player count and format.
    val uid = ui.profile?.personID
    // Caras de los campeones visibles, resueltas por PersonID.
    val championIds = remember(ui.historyEntries) { ui.historyEntries.mapNotNull { it.record.champions.firstOrNull()?.player?.personID }.toSet() }
    // The remember is keyed on historyEntries, so the ID set is rebuilt only when the list
    // changes. Only the first champion of each record counts, and the Set removes repeats: a
    // player who won three listed tournaments adds one ID.
    val faces = rememberOnePadelFaces(championIds)

    Column(Modifier.testTag("myGame.history"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The menu gets the current filter plus the view model's setter, so a pick flows back into
        // historyFilter and recomposes this tab.
        OnePadelSectionHeader(stringResource(R.string.mygame_history), trailing = { FilterMenu(filter, viewModel::setFilter) })

        if (ui.historyEntries.isEmpty()) {
            // The message depends on the filter: ALL uses the "empty all" text and any other
            // filter uses the "filtered" text. Both receive common_term_one as their format
            // argument.
            OnePadelEmptyState(
                title = stringResource(R.string.mygame_history_empty_title),
                message = stringResource(
                    if (filter == OnePadelHistoryFilter.ALL) R.string.mygame_history_empty_all
                    else R.string.mygame_history_empty_filtered,
                    stringResource(R.string.common_term_one),
                ),
                icon = Icons.Rounded.History,
            )
        } else {
            Column {
                ui.historyEntries.forEachIndexed { i, entry ->
                    val champion = entry.record.champions.firstOrNull()?.player
                    // The face is null when the record has no champion or when faces.face returns
                    // null for that player; the row then shows a tennis icon instead.
                    HistoryRow(
                        record = entry.record,
                        uid = uid,
                        face = champion?.let { faces.face(it) },
                        onClick = { onOpenTournament(entry.record.id) },
                    )
                    // Dividers go only between rows. For 3 entries, dividers follow indices 0 and
                    // 1 and none follows the last.
                    if (i < ui.historyEntries.lastIndex) OnePadelDivider()
                }
            }
        }
    }
}

/**
 * Full labels for the dropdown items. The when has no else branch, so a new enum constant will not
 * compile until it gets a label here and in shortTitleRes.
 */
private fun OnePadelHistoryFilter.titleRes(): Int = when (this) {
    OnePadelHistoryFilter.ALL -> R.string.mygame_filter_all
    OnePadelHistoryFilter.ORGANIZED -> R.string.mygame_filter_organized
    OnePadelHistoryFilter.WON -> R.string.mygame_filter_won
    OnePadelHistoryFilter.PODIUM -> R.string.mygame_filter_podium
}

// Rotulo corto de la pildora del filtro: lleva el nombre del filtro activo.
private fun OnePadelHistoryFilter.shortTitleRes(): Int = when (this) {
    OnePadelHistoryFilter.ALL -> R.string.mygame_filter_short_all
    OnePadelHistoryFilter.ORGANIZED -> R.string.mygame_filter_short_organized
    OnePadelHistoryFilter.WON -> R.string.mygame_filter_short_won
    OnePadelHistoryFilter.PODIUM -> R.string.mygame_filter_short_podium
}

// Menu de filtro de la cabecera: pildora con el nombre corto del filtro activo (tono de enlace en
// todos, tono de resultado al filtrar); al tocarla despliega el selector, con el activo en seminegrita.
@Composable
private fun FilterMenu(filter: OnePadelHistoryFilter, onSelect: (OnePadelHistoryFilter) -> Unit) {
    val colors = OnePadelTheme.colors
    // Plain remember, not rememberSaveable, so an open menu closes after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    // ALL uses the link colour and any other filter uses results.favor. The icon and the text
    // share this tint, so an active filter stands out.
    val tint = if (filter == OnePadelHistoryFilter.ALL) colors.content.link else colors.results.favor
    Box {
        // The minimum height keeps the compact pill at least as tall as the layout's touch-target
        // size.
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier
                .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                .testTag("myGame.history.filter"),
        ) {
            // The outlined icon marks ALL and the rounded icon marks an active filter. The
            // description is null because the text beside it already labels the button.
            Icon(
                imageVector = if (filter == OnePadelHistoryFilter.ALL) Icons.Outlined.FilterList else Icons.Rounded.FilterList,
                contentDescription = null, modifier = Modifier.size(18.dp), tint = tint,
            )
            Text(
                stringResource(filter.shortTitleRes()),
                color = tint, style = MaterialTheme.typography.labelLarge, maxLines = 1,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // The menu sits in the same Box as the button, so it opens anchored to the pill.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items follow the enum's declaration order. A tap closes the menu before calling
            // onSelect, and picking the already active filter still calls onSelect.
            OnePadelHistoryFilter.entries.forEach { f ->
                DropdownMenuItem(
                    text = { Text(stringResource(f.titleRes()), fontWeight = if (f == filter) FontWeight.SemiBold else FontWeight.Normal) },
                    onClick = { expanded = false; onSelect(f) },
                )
            }
        }
    }
}

@Composable
private fun HistoryRow(record: TournamentRecord, uid: PersonID?, face: OnePadelFace?, onClick: () -> Unit) {
    val colors = OnePadelTheme.colors
    val isSpanish = rememberIsSpanish()
    val d = rememberDialect()
    val res = LocalResources.current
    val locale = LocalConfiguration.current.locales[0]
    // This is null when uid is null or when PlayerDossierBuilder.finish returns null for this
    // record. That choice decides between the finish badge and the count-and-format line further
    // down.
    val finish = uid?.let { PlayerDossierBuilder.finish(it, record) }
    val title = record.displayTitle(d)
    val alias = record.displayAlias(d)
    val date = shortDate(record.dateEpochMillis, locale)
    // This may be null. When it is, the format is left out of both the spoken text and the visible
    // metadata.
    val formatName = formatNameUnlessTitle(record, res, d)
    val winnerName = record.winnerName

    // Lectura unica para accesibilidad: las partes de la fila unidas con ". ".
    val a11y = buildList {
        add(title)
        alias?.let { add(it) }
        add(date)
        formatName?.let { add(it) }
        // stringResource can be called here because buildList runs its lambda inline in the
        // composable. A record with no alias, format, winner or finish reads as "title. date.
        // players text".
        add(stringResource(R.string.mygame_row_players_cd, record.playerCount))
        winnerName?.let { add(stringResource(R.string.mygame_row_won_cd, it)) }
        finish?.let { add(finishPlaceSpoken(it.place, it.of, isSpanish)) }
    }.joinToString(". ")

    // clickable comes before padding, so the vertical padding is part of the touch area.
    // clearAndSetSemantics drops the children's semantics, so screen readers announce only the
    // a11y string.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 8.dp)
            .testTag("myGame.row.${record.id}")
            .clearAndSetSemantics { contentDescription = a11y },
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar and the fallback icon box are both 36dp, so text columns line up whether or
        // not a face exists.
        if (face != null) {
            OnePadelAvatar(face = face, size = 36.dp)
        } else {
            Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.SportsTennis, null, tint = colors.details.icon)
            }
        }
        // The weight gives the text column all the width left between the 36dp leading slot and
        // the trailing arrow.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The title takes the weight so the date keeps its full width and the title is the
                // part that gets ellipsized.
                Text(title, Modifier.weight(1f), color = colors.headers.title,
                    style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(date, color = colors.details.metadata, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            alias?.let {
                Text(it, color = colors.content.secondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Izquierda: nombre del ganador con un punto dorado.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (winnerName != null) {
                        // With fill = false the name can shrink and ellipsize without taking the
                        // whole width, so the gold dot sits right after the name rather than at
                        // the far edge.
                        Text(winnerName, Modifier.weight(1f, fill = false), color = colors.content.secondary,
                            style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Box(Modifier.size(6.dp).background(colors.podium.gold, CircleShape))
                    }
                }
                // A known finish replaces the player count and format, while the winner text on
                // the left stays in both cases.
                if (finish != null) {
                    OnePadelFinishPlace(place = finish.place, of = finish.of, compact = true)
                } else {
                    // Sin puesto propio: numero de jugadores y formato.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Person, null, Modifier.size(12.dp), tint = colors.details.metadata)
                        // Tabular figures give every digit the same width, so counts line up from
                        // row to row.
                        Text(record.playerCount.toString(), color = colors.details.metadata, style = MaterialTheme.typography.bodySmall.tabular())
                        formatName?.let {
                            Text("· $it", color = colors.details.metadata, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        // A decorative chevron with no description. The auto-mirrored icon flips in right-to-left
        // layouts.
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            null, Modifier.size(16.dp), tint = colors.details.icon,
        )
    }
}
