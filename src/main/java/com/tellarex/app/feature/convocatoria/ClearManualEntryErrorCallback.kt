/*
 * Exposes clearManualEntryError on the view model as a no-argument function object.
 */
package com.tellarex.app.feature.convocatoria

private class ClearManualEntryErrorCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearManualEntryError()
}
