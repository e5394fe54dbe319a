package com.tellarex.app.feature.play

/**
 * Tirar para actualizar del tab Juega: delega en [PlayViewModel.refresh].
 */
internal class PlayRefreshAction(private val viewModel: PlayViewModel) : () -> Unit {
    /**
     * This lets the view model be passed where a plain () -> Unit callback is expected.
     */
    override fun invoke() {
        viewModel.refresh()
    }
}
