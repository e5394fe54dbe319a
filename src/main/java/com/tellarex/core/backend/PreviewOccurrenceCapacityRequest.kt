/*
 * Serializable payload pairing an occurrence ID with an integer capacity, with no checks on either
 * value.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class PreviewOccurrenceCapacityRequest(
    val pOccurrenceId: String,
    val pCapacity: Int,
)
