package com.tellarex.core.series

import com.tellarex.core.backend.SeriesDeletionError
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.TournamentOccurrenceStatus
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    val route: ConvocatoriaRoute,
    internal val client: SeriesSyncClient,
    internal val clock: Clock,
) {
    private val mutableState = MutableStateFlow(State())

    /**
     * Guarda los cambios de ajustes (título, fecha e inicio, capacidad).
     */
    suspend fun updateOccurrenceSettings(
        occurrenceId: String,
        title: String,
        startsAt: Instant,
        capacity: Int?,
    ): Boolean = save { client.updateOccurrenceSettings(occurrenceId, title, startsAt, capacity) }

    /** Nueva fecha sugerida a partir de la última fecha programada. */
    fun newDateDraft(now: Instant = Instant.now(clock)): ConvocatoriaNewDateDraft {
        val facts = facts(now)
        val series = detail?.series
        val last = upcomingScheduled(now).lastOrNull()
        // With no upcoming scheduled date, the suggestion counts from this occurrence's own start.
        val base = last?.startsAtInstant ?: facts.startsAt
        // The series default capacity wins over this occurrence's capacity.
        val capacity = series?.defaultCapacity ?: detail?.occurrence?.capacity
        val draft =
            ConvocatoriaNewDateDraft.suggested(
                after = base,
                recurrence = facts.recurrence,
                defaultCapacity = capacity,
                now = now,
                appZone = clock.zone,
            )
        // Si la serie fija una hora de inicio, la fecha sugerida toma esa hora en la
        // zona de la serie, y nunca antes de una hora desde ahora.
        val time = ConvocatoriaSchedule.time(series?.scheduleTime) ?: return draft
        val zonedStart =
            draft.startsAt.atZone(ConvocatoriaZones.naming(null, series?.timeZone, clock.zone))
                .with(time)
                .toInstant()
        // The start is never earlier than one hour after now: with now at 10:00 and a 10:30
        // schedule time on the same day, the draft starts at 11:00.
        return draft.copy(startsAt = maxOf(zonedStart, now.plusSeconds(3600)))
    }

    /** Añade una fecha futura a la convocatoria. */
    suspend fun addFutureOccurrence(startsAt: Instant, capacity: Int): Boolean {
        // Returns false without calling the backend until both detail and series id are known.
        val d = detail ?: return false
        val seriesId = seriesId ?: return false
        val succeeded =
            save {
                client.createOccurrence(
                    seriesId = seriesId,
                    startsAt = startsAt,
                    capacity = capacity,
                    inviteePhones = emptyList(),
                    shareToken = d.shareToken,
                )
            }
        if (succeeded) load()
        return succeeded
    }

    /**
     * Anula esta fecha. Cancela vía RPC; si el backend desplegado aún no soporta
     * cancelar, BORRA la fecha. Si el borrado falla pero la fecha ya consta como
     * cancelada, se da por anulada. Si después no se puede releer, se trata como borrada.
     */
    suspend fun cancelDate(): ConvocatoriaCancelOutcome {
        val ok =
            save {
                try {
                    client.cancelOccurrence(occurrenceId)
                } catch (_: SocialSyncError.FeatureNotDeployed) {
                    try {
                        client.deleteOccurrence(occurrenceId)
                    } catch (notDeleted: SeriesDeletionError.NotDeleted) {
                        val fetched = client.fetchOccurrence(occurrenceId, route.shareToken)
                        // A null fetch or any status other than CANCELLED rethrows the original
                        // NotDeleted error, so only a confirmed cancellation counts as success.
                        if (fetched?.occurrence?.status != TournamentOccurrenceStatus.CANCELLED) throw notDeleted
                    }
                }
            }
        if (!ok) return ConvocatoriaCancelOutcome.FAILED
        val refreshed =
            try {
                client.fetchOccurrence(occurrenceId, route.shareToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: return ConvocatoriaCancelOutcome.REMOVED
        // The re-read occurrence is published before the full reload.
        mutableState.update { it.copy(detail = refreshed) }
        load()
        return ConvocatoriaCancelOutcome.CANCELLED
    }

}
