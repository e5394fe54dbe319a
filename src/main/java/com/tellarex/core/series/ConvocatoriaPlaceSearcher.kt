package com.tellarex.core.series

import java.io.IOException

/**
 * Motor de búsqueda de lugares.
 */
interface ConvocatoriaPlaceSearcher {
    /** Sugerencias para el texto escrito. */
    @Throws(IOException::class)
    suspend fun search(query: String): List<ConvocatoriaPlaceSuggestion>

    /** El detalle definitivo de una sugerencia, o null si no se encuentra. */
    suspend fun resolve(suggestion: ConvocatoriaPlaceSuggestion): ConvocatoriaPlaceMatch?
}
