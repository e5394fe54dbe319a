package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.canonicalUuid
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    private val client: SeriesSyncClient,
    private val clock: Clock,
    private val onChanged: () -> Unit = {},
) {
    private var batchingChanges = false

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState

    // Saves the edits to this date step by step; false as soon as one step fails.
    private suspend fun saveDateSteps(seriesId: String, draft: ConvocatoriaDateDraft, site: ConvocatoriaSite): Boolean {
        val rename = draft.alias.trim()
        val fresh = draft.startsAt != draft.initialStartsAt
        // Retitle only when no alias was typed, so a chosen alias is never overridden by the
        // series rename.
        if (draft.isOnce && rename.isEmpty() && fresh) {
            // Saving a new day on a once shifts the whole series, so retitle it to match.
            val shifted = ConvocatoriaNames.retitled(draft.seriesTitle, draft.startsAt, OnePadelRecurrence.ONCE, dialect, draft.zone)
            if (shifted != draft.seriesTitle &&
                !updateSeriesSettings(seriesId, shifted, recurrence = null, capacity = null, timeOfDay = null)
            ) return false
        }
        // Null marks an unchanged field; when all three are null the occurrence call is skipped.
        val newAlias = rename.takeIf { it != draft.initialAlias }
        val newStart = draft.startsAt.takeIf { fresh }
        val newCapacity = draft.capacity.takeUnless { it == draft.initialCapacity }
        // Only acknowledge a capacity cut that the demotion preview already showed
        // for this same capacity.
        if (newAlias != null || newStart != null || newCapacity != null) {
            // A cut counts as acknowledged only if the loaded preview matches this exact capacity
            // and demotes at least one player.
            val acknowledged = newCapacity != null && draft.demotes &&
                state.value.demotionPreview?.let { it.capacity == newCapacity && it.count > 0 } == true
            if (!save { client.updateOccurrenceSettings(occurrenceId, newAlias, newStart, newCapacity, acknowledged) }) return false
        }
        if (site == draft.initialSite) return true
        // A once saves its venue on the whole series; other recurrences change only this date.
        val scope = if (draft.isOnce) ConvocatoriaSiteScope.SERIES else ConvocatoriaSiteScope.THIS_DATE
        if (!save { saveVenue(scope, seriesId, site) }) return false
        return true
    }

    // Builds the series edit form from the loaded detail; null until the detail is loaded.
    fun seriesDraft(now: Instant = clock.instant()): ConvocatoriaSeriesDraft? {
        val detail = detail ?: return null
        val seriesFacts = facts(now)
        val series = detail.series
        val zone = ConvocatoriaZones.naming(null, series.timeZone, clock.zone)
        val upcoming = upcomingScheduled(now)
        val first = (upcoming.firstOrNull()?.startsAtInstant ?: seriesFacts.startsAt ?: now).atZone(zone)
        // Drops seconds and nanos so a derived time compares equal to a minute-precision schedule.
        val time = ConvocatoriaSchedule.time(series.scheduleTime) ?: first.toLocalTime().withSecond(0).withNano(0)
        val weekday = ConvocatoriaSchedule.date(series.scheduleAnchor)?.dayOfWeek ?: first.dayOfWeek
        // The series form falls back to WEEKLY when the recurrence is ONCE or unknown.
        val recurrence = seriesFacts.recurrence?.takeUnless { it == OnePadelRecurrence.ONCE } ?: OnePadelRecurrence.WEEKLY
        val alias = ConvocatoriaNames.display(series.title, first.toInstant(), recurrence, dialect, zone).alias.orEmpty()
        // Each value is passed twice, as current and initial, so the draft can tell what changed.
        return ConvocatoriaSeriesDraft(
            series.title,
            alias,
            alias,
            recurrence,
            recurrence,
            weekday,
            weekday,
            time,
            time,
            (series.defaultCapacity ?: detail.occurrence.capacity).coerceIn(ConvocatoriaLimits.CAPACITY),
            (series.defaultCapacity ?: detail.occurrence.capacity).coerceIn(ConvocatoriaLimits.CAPACITY),
            series.registrationOpening,
            series.registrationOpening,
            series.site,
            ConvocatoriaSiteDraft.of(series.site),
            first,
            upcoming.mapNotNull { remote ->
                val fields = ConvocatoriaOwnField.parse(remote.ownFields)
                // Occurrences whose id is not a canonical UUID are dropped.
                val occurrenceId = canonicalUuid(remote.id) ?: return@mapNotNull null
                if (fields.isEmpty()) null else ConvocatoriaOwnChange(occurrenceId, remote.startsAtInstant, fields)
            },
            state.value.followAccess?.followPolicy?.takeIf { isOrganizer },
        )
    }

    suspend fun saveSeries(draft: ConvocatoriaSeriesDraft): Boolean {
        val seriesId = seriesId ?: return false
        if (!draft.canSave) return false
        val site = draft.site.validated() ?: return false
        mutableState.update { it.copy(error = null) }
        // Batch the step changes, then reload once after they are saved.
        batchingChanges = true
        val saved = try {
            saveSeriesSteps(seriesId, draft, site)
        } finally {
            // Reset in finally so a step that throws does not leave batching switched on for later
            // changes.
            batchingChanges = false
        }
        // On failure, onChanged and the reload are both skipped.
        if (!saved) return false
        onChanged()
        load()
        return true
    }
}
