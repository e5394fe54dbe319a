package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Request body carrying a single series id. */
@Serializable
class SeriesIdRequest(
    val pSeriesId: String,
)
