/*
 * Builds a display summary of a finished convocatoria tournament from a backend occurrence result.
 * The factory names the tournament from its played date when that parses, and otherwise keeps the
 * stored title. The podium is taken from the sorted standings. Matching the viewer compares
 * lowercased person ids.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceTournamentResult
import com.tellarex.core.backend.SocialDates
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import com.tellarex.core.model.TournamentTitle
import com.tellarex.engine.PersonID

import java.time.ZoneId

/**
 * Result of a convocatoria tournament: its name, the top-three podium, the
 * viewer's rank (if the viewer played) and the number of players.
 */
data class ConvocatoriaResult(
    val tournamentId: String?,
    val name: String,
    val podium: List<PodiumPlace>,
    val viewerRank: Int?,
    val playerCount: Int,
) {
    companion object {
        fun of(
            result: OccurrenceTournamentResult,
            viewer: PersonID?,
            dialect: OnePadelDialect,
            zone: ZoneId,
        ): ConvocatoriaResult {
            val t = result.tournament
            // The viewer id is lowercased once so that matches against standing ids ignore case. A
            // null viewer gives isViewer false on every place and a null viewerRank.
            val viewerId = viewer?.rawValue?.lowercase()
            val instant = SocialDates.parse(t.playedAt)
            // If playedAt does not parse, the stored title is kept unchanged. Otherwise RetaName
            // builds the name from the epoch millis, dialect and zone.
            val name = if (instant == null) t.title else {
                // A default title is passed to RetaName as null rather than as a user-given name.
                val user = t.title.takeUnless { TournamentTitle.isDefault(it) }
                RetaName.record(user, instant.toEpochMilli(), dialect, zone).name
            }
            // With standings at positions 1 to 5, sorting and taking three keeps positions 1, 2
            // and 3. Fewer than three standings give a shorter podium. playerCount counts every
            // standing.
            return ConvocatoriaResult(
                tournamentId = t.id.canonicalUuid(),
                name = name,
                podium = result.standings
                    .sortedBy { it.position }
                    .take(3)
                    .map { r ->
                        PodiumPlace(
                            rank = r.position,
                            name = r.playerName,
                            pointsFor = r.pointsFor,
                            pointsAgainst = r.pointsAgainst,
                            personId = r.personId.canonicalUuid()?.let(::PersonID),
                            isViewer = viewerId != null && r.personId?.lowercase() == viewerId,
                        )
                    },
                // The viewer's rank is looked up over all standings, not just the podium.
                viewerRank = viewerId?.let { id ->
                    result.standings.firstOrNull { it.personId?.lowercase() == id }?.position
                },
                playerCount = result.standings.size,
            )
        }
    }

    /**
     * rank holds the standing's own position value, not its index in the podium list.
     */
    data class PodiumPlace(
        val rank: Int,
        val name: String,
        val pointsFor: Int,
        val pointsAgainst: Int,
        val personId: PersonID?,
        val isViewer: Boolean,
    )
}
