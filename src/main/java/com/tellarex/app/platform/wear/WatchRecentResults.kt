/*
 * Builds watch summaries of recent tournaments by sorting records newest first, keeping up to
 * limit of them and turning each record's placings into ranked table rows. Each row joins its
 * players' names and shows a detail from the group's first standing. Only the top three rows carry
 * player identities, flagged when they match the viewer. The podium is the first three rows of the
 * same table, while the viewer's rank is searched across all placings.
 */
package com.tellarex.app.platform.wear

import com.tellarex.core.backend.OnePadelWebLinks
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID
import com.tellarex.engine.TournamentFormatID
import com.tellarex.watchlink.WatchRecentResult

object WatchRecentResults {
    fun make(
        records: List<TournamentRecord>,
        viewer: PersonID?,
        faces: WatchFaces,
        formatName: (TournamentFormatID) -> String,
        dialect: OnePadelDialect,
        limit: Int = 5,
    ): List<WatchRecentResult> =
        records
            .sortedByDescending { it.dateEpochMillis }
            .take(limit)
            .map { record ->
                val scoreUnit = record.configuration?.scoreUnit ?: ScoreUnit.UNKNOWN
                // Any unit other than POINTS, including UNKNOWN when the record has no
                // configuration, uses the won-lost-tied form.
                val prefersPoints = scoreUnit == ScoreUnit.POINTS
                // At most 12 groups become rows, and each rank is the group's position plus one,
                // so the third group gets rank 3.
                val displayPlaces = record.placings.take(12).mapIndexed { index, standings ->
                    val leader = standings.first()
                    WatchRecentResult.Place(
                        rank = index + 1,
                        name = standings.joinToString(" & ") { it.player.name },
                        detail = if (prefersPoints) {
                            // The first standing's figures stand for the whole group, giving for
                            // example "42" in points mode or "5-2-1" otherwise.
                            leader.totalPoints.toString()
                        } else {
                            "${leader.matchesWon}-${leader.matchesLost}-${leader.matchesTied}"
                        },
                        // Player identities are only sent for the podium.
                        players = if (index < 3) {
                            // isViewer is true only when a viewer is given and its ID equals this
                            // player's personID.
                            standings.map { standing ->
                                faces.identity(standing.player).copy(
                                    isViewer = viewer != null && standing.player.personID == viewer,
                                )
                            }
                        } else {
                            null
                        },
                    )
                }
                // viewerRank is the 1-based index of the first placing group that holds the
                // viewer, so a rank of 15 can be reported even though the table stops at 12. It is
                // null when there is no viewer or the viewer is not found.
                WatchRecentResult(
                    id = record.id,
                    title = record.displayTitle(dialect),
                    dateEpochMillis = record.dateEpochMillis,
                    formatName = formatName(record.format),
                    playerCount = record.playerCount,
                    podium = displayPlaces.take(3),
                    viewerRank = viewer?.let { personID ->
                        record.placings.indexOfFirst { standings ->
                            standings.any { it.player.personID == personID }
                        }.takeIf { it >= 0 }?.plus(1)
                    },
                    shareURL = OnePadelWebLinks.url("torneo", listOf("id" to record.id)),
                    table = displayPlaces,
                )
            }
}
