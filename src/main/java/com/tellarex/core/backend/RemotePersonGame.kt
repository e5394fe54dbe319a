/*
 * Holds a serializable payload of one person's game history. The game getter converts it into the
 * domain OnePadelPersonGame: it returns null when the payload is not visible, and otherwise drops
 * any tournament, seat or match line whose ids or date fail to convert.
 */
package com.tellarex.core.backend

import com.tellarex.core.results.OnePadelPersonGame
import com.tellarex.engine.PersonID
import kotlinx.serialization.Serializable

@Serializable
internal data class RemotePersonGame(
    val visible: Boolean,
    val tournaments: List<Tournament>? = null,
) {
    @Serializable
    data class Tournament(
        val id: String,
        val playedAt: String,
        val format: String,
        val players: List<Seat>? = null,
        val matches: List<Line>? = null,
    )

    @Serializable
    data class Seat(
        val participationId: String,
        val personId: String? = null,
    )

    @Serializable
    data class Line(
        val round: Int,
        val pair1: List<String>,
        val pair2: List<String>,
        val score1: Int,
        val score2: Int,
    )

    /** Converte para o domínio, descartando partidas mal formadas (defensivo). */
    val game: OnePadelPersonGame?
        get() {
            /**
             * A hidden payload yields null rather than a game with no tournaments.
             */
            if (!visible) return null
            return OnePadelPersonGame(
                tournaments = (tournaments.orEmpty()).mapNotNull { t ->
                    val tid = canonicalUuid(t.id) ?: return@mapNotNull null
                    // A tournament whose date cannot be parsed is dropped whole, together with its
                    // seats and lines.
                    val playedAt = SocialDates.parse(t.playedAt)?.toEpochMilli() ?: return@mapNotNull null
                    OnePadelPersonGame.Tournament(
                        id = tid,
                        dateEpochMillis = playedAt,
                        format = t.format,
                        seats = t.players.orEmpty().mapNotNull { s ->
                            val pid = canonicalUuid(s.participationId) ?: return@mapNotNull null
                            // A seat is dropped when personId is absent or does not convert. If
                            // two seats share a participation id, toMap keeps the later one.
                            pid to (s.personId?.let { canonicalUuid(it)?.let { id -> PersonID(id) } } ?: return@mapNotNull null)
                        }.toMap(),
                        lines = t.matches.orEmpty().mapNotNull { l ->
                            val p1 = l.pair1.mapNotNull { canonicalUuid(it) }
                            val p2 = l.pair2.mapNotNull { canonicalUuid(it) }
                            // A line is kept only when every id in both pairs converts and neither
                            // pair is empty. For example, a pair1 with two ids, one of them
                            // invalid, gives p1 of size 1 against 2, so the line is dropped.
                            if (p1.size != l.pair1.size || p2.size != l.pair2.size || p1.isEmpty() || p2.isEmpty()) return@mapNotNull null
                            OnePadelPersonGame.Line(l.round, p1, p2, l.score1, l.score2)
                        },
                    )
                },
            )
        }
}
