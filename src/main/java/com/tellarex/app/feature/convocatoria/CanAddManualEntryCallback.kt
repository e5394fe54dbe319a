/*
 * Adapts ConvocatoriaDetailViewModel.canAddManualEntry into a (String) -> Boolean function,
 * passing the display name straight through.
 */
package com.tellarex.app.feature.convocatoria

private class CanAddManualEntryCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : (String) -> Boolean {
    override fun invoke(displayName: String): Boolean = viewModel.canAddManualEntry(displayName)
}
