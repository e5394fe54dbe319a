package com.tellarex.core.backend

/**
 * Reconoce el error `needs_location` del backend (falta la ubicación) por el mensaje
 * de la excepción.
 */
object OpenRetasNeedsLocation {
    const val CODE: String = "needs_location"

    fun matches(error: Throwable): Boolean = error.message?.contains(CODE) == true
}
