package com.tellarex.app.feature.play

/**
 * "Usar mi ubicación" del selector de lugar: delega en [OpenRetasViewModel.useMyLocation].
 */
internal class OpenRetasPlacePromptUseMyLocation(
    private val viewModel: OpenRetasViewModel,
) : () -> Unit {
    /**
     * This lets the view model be passed where a plain () -> Unit callback is expected.
     */
    override fun invoke() = viewModel.useMyLocation()
}
