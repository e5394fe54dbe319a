/*
 * Serializable request body carrying a live snapshot with its occurrence ID and version number.
 */
package com.tellarex.core.live

import kotlinx.serialization.Serializable

@Serializable
internal class PublishLiveSnapshotRequest(
    val pOccurrenceId: String,
    val pVersion: Int,
    val pPayload: LiveSnapshot,
)
