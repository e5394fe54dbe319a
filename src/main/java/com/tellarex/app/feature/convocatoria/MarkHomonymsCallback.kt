/*
 * Adapts markHomonyms into a function taking a RemoteOccurrenceNameConflict, handing the conflict
 * to the view model unchanged.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.backend.RemoteOccurrenceNameConflict

private class MarkHomonymsCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : (RemoteOccurrenceNameConflict) -> Unit {
    override fun invoke(conflict: RemoteOccurrenceNameConflict) = viewModel.markHomonyms(conflict)
}
