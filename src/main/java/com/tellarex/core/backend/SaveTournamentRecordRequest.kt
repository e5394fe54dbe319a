/*
 * Internal serializable payload holding a tournament id, an integer source revision and a record
 * string.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal class SaveTournamentRecordRequest(
    val pTournamentId: String,
    val pSourceRevision: Int,
    val pRecord: String,
)
