/*
 * A serializable request naming one occurrence by id; title, start time, capacity and the overflow
 * flag are optional and null by default.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class UpdateOccurrenceSettingsRequest(
    val pOccurrenceId: String,
    val pTitle: String? = null,
    val pStartsAt: String? = null,
    val pCapacity: Int? = null,
    val pDemoteOverflow: Boolean? = null,
)
