/*
 * Error callback that records each ConvocatoriaError on the store through setError.
 */
package com.tellarex.core.series

class RemoveManualEntryErrorSink(
    private val store: ConvocatoriaDetailStore,
) : (ConvocatoriaError) -> Unit {
    override fun invoke(e: ConvocatoriaError) { store.setError(e) }
}
