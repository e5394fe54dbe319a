/*
 * Adapts resolveAsSamePerson into a function taking a RemoteOccurrenceNameConflict, forwarding the
 * conflict unchanged.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.backend.RemoteOccurrenceNameConflict

private class ResolveAsSamePersonCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : (RemoteOccurrenceNameConflict) -> Unit {
    override fun invoke(conflict: RemoteOccurrenceNameConflict) = viewModel.resolveAsSamePerson(conflict)
}
