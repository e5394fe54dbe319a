package com.tellarex.core.series

class DeleteWork(
    private val wholeSeries: Boolean,
    private val store: ConvocatoriaDetailStore,
    private val seriesId: String,
) {
    /**
     * The occurrence id is read from the store when this runs, not passed in.
     */
    suspend operator fun invoke() {
        // Deletes only this occurrence unless the whole series is explicitly requested.
        if (wholeSeries) store.client.deleteSeries(seriesId) else store.client.deleteOccurrence(store.occurrenceId)
    }
}
