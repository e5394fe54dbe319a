/*
 * Kotlinx-serializable holder pairing a public tournament record with its standings and matches.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class OccurrenceTournamentResult(
    val tournament: RemoteTournamentPublic,
    val standings: List<RemoteStanding>,
    val matches: List<RemoteMatch>
)
