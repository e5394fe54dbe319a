/*
 * Adapts manualEntryPreview into a (String) -> OccurrenceManualEntryRule? function for callers
 * that take a plain function.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.backend.OccurrenceManualEntryRule

private class ManualEntryPreviewCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : (String) -> OccurrenceManualEntryRule? {
    /**
     * A null from the view model is returned unchanged, so callers must handle it.
     */
    override fun invoke(displayName: String): OccurrenceManualEntryRule? = viewModel.manualEntryPreview(displayName)
}
