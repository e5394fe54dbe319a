/*
 * Immutable registration record of four string identifiers and a status, which
 * kotlinx.serialization can encode and decode.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOccurrenceRegistration(
    val id: String,
    val occurrenceId: String,
    val userId: String,
    val personId: String,
    val status: OccurrenceRegistrationStatus,
)
