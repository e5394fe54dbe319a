/*
 * Renders a tournament's per-player trajectory as a horizontally paged set of cards.
 * TrajectorySection asks OnePadelTrajectoryBuilder for the record's players and passes each one to
 * PlayerPage inside a card, or shows an empty state when there are none. PlayerPage builds that
 * player's trajectory. When the builder gives nothing or an empty result, it shows only avatar,
 * name and a no-scored message; otherwise it shows a summary header, a place transition and a
 * chart. Both builder calls are wrapped in remember, so they rerun only when their keys change.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelPeekPager
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.format.rememberIsSpanish
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelTrajectoryBuilder
import com.tellarex.engine.Player

/** The trajectory section: one player card per player (or an empty state). */
@Composable
fun TrajectorySection(
    record: TournamentRecord,
    faces: OnePadelFaces,
    modifier: Modifier = Modifier,
) {
    // Keyed on the record, so recompositions with the same record reuse the list, and a different
    // record reruns the builder.
    val players = remember(record) { OnePadelTrajectoryBuilder.players(record) }
    Column(
        modifier = modifier.testTag("tournament.trajectory"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        OnePadelSectionHeader(
            title = stringResource(R.string.tournament_trajectory_title),
            subtitle = stringResource(R.string.tournament_trajectory_subtitle),
        )
        // With no players the pager is never composed, so it never receives an empty item list.
        if (players.isEmpty()) {
            OnePadelEmptyState(
                title = stringResource(R.string.tournament_trajectory_empty_title),
                message = stringResource(R.string.tournament_trajectory_empty_message),
                icon = Icons.Rounded.Timeline,
            )
        } else {
            // Pages keyed by player id.
            OnePadelPeekPager(items = players, key = { it.id }) { player ->
                OnePadelCard(padding = 14.dp) {
                    // Only the record and player are passed, so each page derives and caches its
                    // own trajectory.
                    PlayerPage(record = record, player = player, faces = faces)
                }
            }
        }
    }
}

/**
 * Shows one player's trajectory card, or a minimal name card when that player has nothing to
 * chart.
 */
@Composable
private fun PlayerPage(
    record: TournamentRecord,
    player: Player,
    faces: OnePadelFaces,
) {
    // The takeIf turns an empty trajectory into null, so a missing result and an empty result both
    // fall into the single fallback branch below.
    val trajectory = remember(record, player.id) {
        OnePadelTrajectoryBuilder.build(record, player.id)
            ?.takeIf { !it.isEmpty }
    }
    if (trajectory == null) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OnePadelAvatar(face = faces.face(player), size = 30.dp)
                Text(
                    player.name,
                    color = OnePadelTheme.colors.headers.title,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                text = stringResource(R.string.tournament_trajectory_no_scored),
                color = OnePadelTheme.colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The early return keeps the summary and chart code from running without a trajectory, and
        // lets the compiler treat trajectory as non-null afterwards.
        return
    }

    val isSpanish = rememberIsSpanish()
    // The point count picks the plural form and is also a format argument; a null position prints
    // as a dash. For example, start 5, end 2, 4 points and a field of 12 pass "5", "2", 4 and 12.
    val summary = pluralStringResource(
        R.plurals.tournament_trajectory_summary,
        trajectory.points.size,
        trajectory.startPosition?.toString() ?: "—",
        trajectory.endPosition?.toString() ?: "—",
        trajectory.points.size,
        trajectory.fieldSize,
    )
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Merged semantics make screen readers announce this header as one node, reading the name
        // followed by the summary, which is not otherwise shown as text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) { contentDescription = "${trajectory.playerName}. $summary" },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OnePadelAvatar(face = faces.face(player), size = 30.dp)
                // weight(1f) gives the name the width left beside the 30dp avatar, and long names
                // are cut at two lines.
                Text(
                    trajectory.playerName,
                    modifier = Modifier.weight(1f),
                    color = OnePadelTheme.colors.headers.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // End arrangement pushes the place transition to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                PlaceTransition(
                    start = trajectory.startPosition,
                    end = trajectory.endPosition,
                    isSpanish = isSpanish,
                )
            }
        }
        // The chart sits outside the merged column, so it is not folded into that spoken
        // description.
        TrajectoryChart(trajectory = trajectory)
    }
}
