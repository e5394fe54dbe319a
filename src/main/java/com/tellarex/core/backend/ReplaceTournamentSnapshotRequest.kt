/*
 * Serializable payload that bundles one tournament with its standings, matches and participation
 * lists as one snapshot.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ReplaceTournamentSnapshotRequest(
    val pTournament: RemoteTournament,
    val pStandings: List<RemoteStanding>,
    val pMatches: List<RemoteMatch>,
    val pParticipations: List<RemoteOccurrenceParticipation>,
)
