package com.tellarex.core.series

import com.tellarex.core.backend.TournamentOccurrenceDraft
import com.tellarex.core.backend.TournamentSeriesDraft
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/**
 * Creates the series for [draft], sets its registration opening when the draft has one, adds its
 * occurrence and sets its venue when one was picked, then refreshes the caller's series.
 *
 * The opening is set only when [ConvocatoriaCreateDraft.effectiveOpening] derives one. A failed
 * opening or venue write only flags the state; it does not discard the created series.
 */
internal suspend fun ConvocatoriasStore.createSeriesAndOccurrence(
    draft: ConvocatoriaCreateDraft,
    zone: ZoneId,
    userId: String,
    created: Ref.BooleanRef,
) {
    val title = draft.storedTitle(dialect, zone)
    val series =
        TournamentSeriesDraft(
            title = title,
            scheduleRule = draft.recurrence.rule,
            timeZoneIdentifier = zone.id,
        )
    // A failure here propagates before any other write, so created stays false.
    client.createSeries(series, organizerUserId = userId)

    draft.effectiveOpening?.let { opening ->
        try {
            client.updateSeriesRegistrationOpening(series.id, opening)
        } catch (cancel: CancellationException) {
            // CancellationException is an Exception, so it is rethrown first rather than being
            // recorded as a registration failure.
            throw cancel
        } catch (e: Exception) {
            mutableState.update { it.copy(openingSaveFailed = true) }
        }
    }

    // Unlike the opening and venue writes, a failure here propagates, leaving the series created
    // but created still false.
    client.createOccurrence(
        TournamentOccurrenceDraft(
            seriesId = series.id,
            startsAt = draft.startsAt,
            timeZoneIdentifier = zone.id,
            capacity = draft.capacity,
        ),
    )

    // The venue is set only after the series exists. Fails soft: a failed write must not discard
    // the convocatoria the creator just made.
    draft.site.validated()?.takeIf { !it.isEmpty }?.let { site ->
        try {
            client.updateSeriesVenue(series.id, site)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            mutableState.update { it.copy(siteSaveFailed = true) }
        }
    }

    // Set only once both series and occurrence exist, so a failing refresh still reports the
    // creation.
    created.element = true
    refreshMySeries()
}
