package com.tellarex.app.feature.convocatoria

import kotlinx.coroutines.flow.FlowCollector

internal class ConvocatoriaDetailAccountCollector(
    private val model: ConvocatoriaDetailViewModel
) : FlowCollector<String> {
    /**
     * Only the emission matters; the account value itself is not read here.
     */
    override suspend fun emit(value: String) {
        // Reload the detail against the new account.
        model.store.accountDidChange()
    }
}
