/*
 * Builds a draft for one future series occurrence and passes it, with the detail's schedule rule,
 * to the store's client for creation.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceDetail
import com.tellarex.core.backend.TournamentOccurrenceDraft
import java.time.Instant

class AddFutureOccurrenceWork(
    private val seriesId: String,
    private val startsAt: Instant,
    private val store: ConvocatoriaDetailStore,
    private val capacity: Int,
    private val detail: OccurrenceDetail,
) {
    suspend operator fun invoke() {
        // The time zone is the id of the store clock's zone.
        val draft = TournamentOccurrenceDraft(
            seriesId = seriesId,
            startsAt = startsAt,
            timeZoneIdentifier = store.clock.zone.id,
            capacity = capacity,
        )
        store.client.createFutureOccurrence(draft, detail.series.scheduleRule)
    }
}
