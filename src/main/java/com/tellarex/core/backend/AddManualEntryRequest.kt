package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Parámetros de la llamada para añadir una entrada manual.
 */
@Serializable
internal class AddManualEntryRequest(
    val pOccurrenceId: String,
    val pDisplayName: String,
    val pPersonId: String? = null,
)
