/*
 * Carries a tournament's public summary for JSON encoding and decoding with kotlinx.serialization.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only configuration and occurrenceId may be missing from the JSON, and then they decode to null.
 */
@Serializable
data class RemoteTournamentPublic(
    val id: String,
    val playedAt: String,
    val updatedAt: String,
    val sourceRevision: Int,
    val roundCount: Int,
    val playerCount: Int,
    val title: String,
    val format: String,
    val configuration: JsonObject? = null,
    val occurrenceId: String? = null,
)
