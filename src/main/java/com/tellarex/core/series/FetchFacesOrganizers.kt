package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOccurrenceOrganizer
import java.util.concurrent.CancellationException

/**
 * Resuelve organizers para las ids dadas. Falla silenciosamente (null) ante
 * cualquier error; la cancelación se relanza.
 */
internal suspend fun ConvocatoriasStore.fetchFacesOrganizers(ids: List<String>): List<RemoteOccurrenceOrganizer>? =
    try {
        client.fetchOccurrenceOrganizers(ids, null)
    } catch (e: CancellationException) {
        // Rethrown first so the generic catch below never turns coroutine cancellation into a null
        // result.
        throw e
    } catch (e: Exception) {
        null
    }
