/*
 * Exposes the view model's join action as a no-argument function object.
 */
package com.tellarex.app.feature.convocatoria

private class JoinCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.join()
}
