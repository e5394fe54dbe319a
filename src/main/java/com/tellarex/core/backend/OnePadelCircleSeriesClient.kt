package com.tellarex.core.backend

/** The calls that resolve Padel Circle series for occurrences. */
interface OnePadelCircleSeriesClient {
    /** Every Circle occurrence series of the current member. */
    suspend fun fetchMySeriesOccurrences(): List<RemoteOccurrenceSeries>

    /** Resolves the given occurrences to their Circles. */
    suspend fun fetchOccurrenceSeries(occurrenceIds: List<String>): List<RemoteOccurrenceSeries>
}
