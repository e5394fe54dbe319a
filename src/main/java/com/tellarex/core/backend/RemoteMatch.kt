/*
 * Holds one tournament match as a kotlinx-serializable record, with each side given as parallel
 * lists of participation ids and names.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing when decoding; nothing here ties roundNumber or
 * playoffStage to phase.
 */
@Serializable
data class RemoteMatch(
    val tournamentId: String,
    val matchId: String,
    val phase: RemoteMatchPhase,
    val roundNumber: Int? = null,
    val playoffStage: RemotePlayoffStage? = null,
    val slot: Int? = null,
    val pair1ParticipationIds: List<String>,
    val pair2ParticipationIds: List<String>,
    val pair1Names: List<String>,
    val pair2Names: List<String>,
    val score1: Int? = null,
    val score2: Int? = null,
)
