package com.tellarex.app

/** Notifies the container that convocatorias changed. */
internal class ConvocatoriasDidChangeAction(private val container: AppContainer) : () -> Unit {
    override fun invoke() {
        // Runs synchronously on whichever thread invokes this action.
        container.convocatoriasDidChange()
    }
}
