/*
 * Wraps a ConvocatoriasStore as a plain callback that passes each ConvocatoriaError to its
 * setError.
 */
package com.tellarex.core.series

private class ConvocatoriaErrorSetter(private val store: ConvocatoriasStore) : (ConvocatoriaError) -> Unit {
    override fun invoke(error: ConvocatoriaError) {
        store.setError(error)
    }
}
