/*
 * Turns manualEntrySuggestions into a (String) -> List<ConvocatoriaPerson> function; the query
 * reaches the view model unchanged and its list is returned directly.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.ConvocatoriaPerson

private class ManualEntrySuggestionsCallback(
    private val viewModel: ConvocatoriaDetailViewModel,
) : (String) -> List<ConvocatoriaPerson> {
    override fun invoke(query: String): List<ConvocatoriaPerson> = viewModel.manualEntrySuggestions(query)
}
