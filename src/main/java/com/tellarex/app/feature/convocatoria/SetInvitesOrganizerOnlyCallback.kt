/*
 * Adapts setInvitesOrganizerOnly into a two-argument function: the new Boolean value plus a
 * (Boolean) -> Unit callback, both forwarded to the view model.
 */
package com.tellarex.app.feature.convocatoria

private class SetInvitesOrganizerOnlyCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : (Boolean, (Boolean) -> Unit) -> Unit {
    override fun invoke(value: Boolean, onRemoteResult: (Boolean) -> Unit) =
        viewModel.setInvitesOrganizerOnly(value, onRemoteResult)
}
