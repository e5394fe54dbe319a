package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Arguments for listing the occurrences of a series. `pShareToken` is optional;
 * `pIncludePast` selects whether past occurrences are included.
 */
@Serializable
public class ListSeriesOccurrencesRequest(
    public val pSeriesId: String,
    public val pShareToken: String? = null,
    public val pIncludePast: Boolean,
)
