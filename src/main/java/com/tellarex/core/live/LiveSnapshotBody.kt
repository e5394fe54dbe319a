package com.tellarex.core.live

import java.time.Instant

/** Cuerpo de un `LiveSnapshot`, sin ocurrencia, versión ni marca de tiempo. */
data class LiveSnapshotBody(
    val phase: LivePhase,
    val tournament: LiveTournamentInfo?,
    val round: LiveRound?,
    val standings: List<LiveStandingEntry>?,
    val publishedTournamentId: String?,
) {
    /**
     * Firma estructural: fase, título del torneo, `publishedTournamentId` y, si hay ronda,
     * `index`, `number`, `durationSeconds`, `endsAt`, `pausedRemainingSeconds` y el conjunto
     * de pistas con sus parejas (y sus IDs de jugador si las manda). Los valores ausentes
     * cuentan como cadena vacía; las partes se unen con `§`.
     */
    val structuralKey: String
        get() {
            // Standings and every tournament field except the title are left out, so a change only
            // in those keeps the same key.
            val parts = mutableListOf(
                phase.rawValue,
                tournament?.title.orEmpty(),
                publishedTournamentId.orEmpty(),
            )
            // Without a round the key has just the three leading parts.
            round?.let { r ->
                parts += "${r.index}|${r.number}|${r.durationSeconds}|${r.endsAt.orEmpty()}|${r.pausedRemainingSeconds?.toString().orEmpty()}"
                // Courts go in list order, so the same courts reordered give a different key; a
                // null ID list and an empty one both add nothing.
                r.courts.forEach { c ->
                    parts += "${c.court}|${c.matchId}|${c.pair1.joinToString(",")}|${c.pair2.joinToString(",")}|${c.pair1PersonIds?.joinToString(",").orEmpty()}|${c.pair2PersonIds?.joinToString(",").orEmpty()}"
                }
            }
            return parts.joinToString("§")
        }

    /** Construye el `LiveSnapshot` completo para esta ocurrencia y versión. */
    fun snapshot(occurrenceId: String, version: Int, updatedAt: Instant): LiveSnapshot =
        LiveSnapshot(
            occurrenceId = occurrenceId,
            version = version,
            phase = phase,
            updatedAt = LiveFollowing.iso(updatedAt),
            tournament = tournament,
            round = round,
            standings = standings,
            publishedTournamentId = publishedTournamentId,
        )
}
