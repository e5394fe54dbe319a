/*
 * A tournament record that kotlinx.serialization can encode and decode, with its configuration
 * kept as untyped JSON.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only configuration and occurrenceId have defaults, so decoding fails when any other field is
 * missing from the input.
 */
@Serializable
data class RemoteTournament(
    val id: String,
    val hostUserId: String,
    val playedAt: String,
    val updatedAt: String,
    val sourceRevision: Int,
    val roundCount: Int,
    val playerCount: Int,
    val title: String,
    val format: String,
    val configuration: JsonObject? = null,
    val occurrenceId: String? = null,
    val isPrivate: Boolean,
)
