package com.tellarex.core.series

/** One row of the place suggestions. */
data class ConvocatoriaPlaceSuggestion(
    val id: Int,
    val title: String,
    val subtitle: String,
)
