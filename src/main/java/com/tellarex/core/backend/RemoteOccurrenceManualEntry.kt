/*
 * Serializable record tying one manual entry to an occurrence, with an optional person id.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOccurrenceManualEntry(
    val id: String,
    val occurrenceId: String,
    val displayName: String,
    val personId: String? = null
)
