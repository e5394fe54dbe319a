/*
 * Creates the publish model once, and only for organisers, as detail store states arrive. It
 * builds the model from the viewed occurrence's open settings and the store's facts, then keeps it
 * in the view model's mutablePublish.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.app.AppContainer
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.OpenRetaEntryMode
import kotlinx.coroutines.flow.FlowCollector

internal class ConvocatoriaDetailStateCollector(
    private val model: ConvocatoriaDetailViewModel
) : FlowCollector<ConvocatoriaDetailStore.State> {
    override suspend fun emit(value: ConvocatoriaDetailStore.State) {
        // States without a viewed occurrence are skipped, so the publish model stays unset until
        // one arrives.
        val viewedOccurrence = value.viewedOccurrence ?: return
        // Create the publish model once, and only for an organiser of the occurrence.
        val promote = model.mutablePublish.value == null &&
            (model.route.isOrganizer || viewedOccurrence.isOrganizer == true)
        if (promote) {
            val occ = viewedOccurrence.occurrence
            val facts = model.store.facts()
            // A missing openToPublic is passed as false, and the series id is passed only when the
            // facts say the occurrence recurs.
            model.mutablePublish.value = model.container.openRetaPublishModel(
                model.route.occurrenceId,
                occ.openToPublic ?: false,
                OpenRetaEntryMode.parse(occ.openEntryMode),
                occ.openCourtCost,
                if (facts.isRecurring) facts.seriesId else null,
            )
        }
    }
}
