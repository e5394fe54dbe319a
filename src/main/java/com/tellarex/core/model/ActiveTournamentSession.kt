package com.tellarex.core.model

import com.tellarex.engine.Player

/**
 * Live, in-memory tournament session.
 */
data class ActiveTournamentSession(
    val record: TournamentRecord,
    val phase: String,
    val currentRoundIndex: Int,
    val timeRemaining: Int,
    val expectedEndEpochMillis: Long?,
    val configuredRounds: Int,
    val pendingInputs: List<PlayerInput>,
    val koc: ActiveKOCSession?,
    val activeRecordRevision: Int,
    // Players used during this session.
    val players: List<Player>? = null,
)
