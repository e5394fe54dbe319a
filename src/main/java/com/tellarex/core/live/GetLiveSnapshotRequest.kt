/*
 * Holds an occurrence id plus an optional share token that defaults to null, serializable via
 * kotlinx.serialization.
 */
package com.tellarex.core.live

import kotlinx.serialization.Serializable

@Serializable
class GetLiveSnapshotRequest(
    val pOccurrenceId: String,
    val pShareToken: String? = null,
)
