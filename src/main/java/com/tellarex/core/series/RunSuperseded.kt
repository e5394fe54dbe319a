package com.tellarex.core.series

/**
 * Only Superseded is swallowed; any other exception, including cancellation, still reaches the
 * caller.
 */
internal suspend fun runSuperseded(work: suspend () -> Unit) {
    try {
        work()
    } catch (_: ConvocatoriasStore.Superseded) {
        // Superseded work is dropped without reporting an error.
    }
}
