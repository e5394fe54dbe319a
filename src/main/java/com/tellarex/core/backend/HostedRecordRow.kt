/*
 * Serializable row pairing a tournament id and source revision with a record string.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class HostedRecordRow(
    val tournamentId: String,
    val sourceRevision: Int,
    val record: String,
)
