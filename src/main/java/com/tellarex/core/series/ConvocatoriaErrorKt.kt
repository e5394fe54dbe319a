@file:JvmName("ConvocatoriaErrorKt")

package com.tellarex.core.series

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.OnePadelUserFacingError
import java.util.concurrent.CancellationException

/** `true` si la app está sin conexión (omisión optimista: sin proveedor, `false`). */
fun ConnectivityProvider?.isOffline(): Boolean =
    this?.isConnected?.value == false

/**
 * Mapea un [Throwable] al [ConvocatoriaError] presentable vía el mapeador del shared
 * [OnePadelUserFacingError]. Un [ConvocatoriaException] ya tipado se reempaqueta sin más.
 */
fun convocatoriaError(error: Throwable, connectivity: ConnectivityProvider?): ConvocatoriaError = when (error) {
    is ConvocatoriaException -> error.error
    else -> ConvocatoriaError.Backend(
        OnePadelUserFacingError.message(error, connectivity.isOffline()),
    )
}

/** Ejecuta [block] y devuelve `null` ante cualquier [Exception]; una cancelación se relanza. */
fun <T> quietly(block: () -> T): T? =
    try {
        block()
    } catch (e: CancellationException) {
        // Caught before the generic handler so coroutine cancellation propagates instead of
        // becoming a null result.
        throw e
    } catch (e: Exception) {
        null
    }

/**
 * Ejecuta [work] mapeando cualquier [Exception] a un [ConvocatoriaError] en vez de propagarlo, y
 * expone ese estado vía [setLoading]/[setError]. **Una cancelación nunca se "reporta"**: se loguea
 * y, si es una [CancellationException], se relanza.
 */
suspend inline fun runReporting(
    connectivity: ConnectivityProvider?,
    setLoading: (Boolean) -> Unit,
    setError: (ConvocatoriaError?) -> Unit,
    work: suspend () -> Unit,
) {
    setLoading(true)
    // Clears any error from an earlier run first, so a retry never shows a stale error.
    setError(null)
    try {
        work()
    } catch (t: Exception) {
        if (OnePadelUserFacingError.isCancellation(t)) {
            OnePadelLog.warning(category = "series", message = "Carga cancelada: ${t::class.simpleName}")
            // Other exceptions the mapper treats as cancellation are only logged, never rethrown
            // or reported.
            if (t is CancellationException) throw t
        } else {
            setError(convocatoriaError(t, connectivity))
        }
    } finally {
        // Runs even when a cancellation is rethrown, so loading never stays stuck at true.
        setLoading(false)
    }
}
