/*
 * Links a participation id, which decoding requires, to an optional person id that is null when
 * absent.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOccurrenceParticipation(
    val participationId: String,
    val personId: String? = null,
)
