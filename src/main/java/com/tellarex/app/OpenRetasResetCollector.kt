package com.tellarex.app

import com.tellarex.core.series.OpenRetasModel
import kotlinx.coroutines.flow.FlowCollector

/** Resets the open-retas model on each account change. */
internal class OpenRetasResetCollector(private val model: OpenRetasModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The user id is ignored; every emission resets the model.
        model.reset()
    }
}
