package com.tellarex.core.backend

import java.time.Instant

/**
 * Acceso al backend de las aperturas de ocurrencias: caras abiertas, aperturas
 * cercanas, apertura/cierre de ocurrencia y de serie, y solicitudes de plaza.
 */
interface OpenRetasClient {

    /** Caras abiertas de una ocurrencia. */
    suspend fun listOpenFaces(occurrenceId: String): List<RemoteOpenOccurrenceFace>

    suspend fun listOpenOccurrences(
        from: Instant,
        to: Instant,
        latitude: Double?,
        longitude: Double?,
    ): List<RemoteOpenOccurrence>

    /** Abrir o cerrar una ocurrencia. */
    suspend fun setOpen(occurrenceId: String, open: Boolean, entryMode: String?, courtCost: String?)

    /**
     * Estado de apertura de una serie. Default null = "aún no disponible" (un backend
     * sin soporte de series).
     */
    suspend fun seriesOpenState(seriesId: String): RemoteSeriesOpenState? = null

    /**
     * Abrir/cerrar TODA la serie. Default no-op = "aún no disponible".
     */
    suspend fun setSeriesOpen(seriesId: String, open: Boolean, entryMode: String?, courtCost: String?) = Unit

    /** Solicitudes de plaza vigentes. */
    suspend fun listRequests(occurrenceId: String): List<RemoteOpenRequest>

    /** Solicita plaza en una ocurrencia. */
    suspend fun requestSpot(occurrenceId: String): String

    suspend fun cancelRequest(occurrenceId: String): String

    suspend fun respond(registrationId: String, accept: Boolean): String
}
