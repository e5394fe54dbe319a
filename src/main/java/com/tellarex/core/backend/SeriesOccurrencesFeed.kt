/*
 * Carries one public series together with its list of tournament occurrences.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding requires both fields.
 */
@Serializable
data class SeriesOccurrencesFeed(
    val series: RemotePublicSeries,
    val occurrences: List<RemoteTournamentOccurrence>,
)
