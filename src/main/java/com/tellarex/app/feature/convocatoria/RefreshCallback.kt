/*
 * Exposes the view model's refresh as a no-argument function object.
 */
package com.tellarex.app.feature.convocatoria

private class RefreshCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
