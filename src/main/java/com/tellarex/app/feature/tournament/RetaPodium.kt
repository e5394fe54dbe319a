package com.tellarex.app.feature.tournament

import com.tellarex.app.feature.court.signedDifference
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelPodiumPlace
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID
import com.tellarex.engine.Standing

/** The podium's data for the first three placings. Tied players share a
 *  place; the detail is won-lost-tied, or total points and difference when
 *  the score unit is points. */
internal object RetaPodium {
    internal data class Entry(
        val rank: Int,
        val members: List<Standing>,
        val detail: String,
        val isViewer: Boolean,
    ) {
        val name get() = members.joinToString(" & ") { it.player.name }
    }

    fun entries(record: TournamentRecord, viewer: PersonID?): List<Entry> {
        // Without a configuration the detail falls back to won-lost-tied.
        val unit = record.configuration?.scoreUnit ?: ScoreUnit.UNKNOWN
        // Fewer than three placings yield fewer entries; tied players form one group.
        return record.placings.take(3).mapIndexed { index, group ->
            val standing = group.first()
            Entry(
                rank = index + 1,
                members = group,
                detail = detail(standing, unit),
                isViewer = viewer != null && group.any { it.player.personID == viewer },
            )
        }
    }

    fun detail(standing: Standing, unit: ScoreUnit): String =
        if (unit == ScoreUnit.POINTS) {
            "${standing.totalPoints} · ${signedDifference(standing.pointDiff)}"
        } else {
            "${standing.matchesWon}-${standing.matchesLost}-${standing.matchesTied}"
        }

    /** A trajectory needs at least two rounds with a fully scored match. */
    fun hasTrajectory(record: TournamentRecord): Boolean =
        record.rounds.count { round ->
            round.matches.any { it.scoresPair1 != null && it.scoresPair2 != null }
        } >= 2
}

internal fun RetaPodium.Entry.toPlace(faces: OnePadelFaces): OnePadelPodiumPlace {
    // a tied place shows the joined names as lead face and every member's face beside it
    val leadFace = if (members.size == 1) faces.face(members.first().player)
    else OnePadelFace(name = name, isViewer = isViewer)
    return OnePadelPodiumPlace(
        rank = rank,
        face = leadFace.copy(isViewer = isViewer),
        detail = detail,
        pair = if (members.size > 1) members.map { faces.face(it.player) } else emptyList(),
    )
}
