@file:JvmName("ConvocatoriaNamesKt")

package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceDetail
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import java.time.ZoneId

/** The recurrence parsed from the series' schedule rule. */
val OccurrenceDetail.recurrence: OnePadelRecurrence get() = OnePadelRecurrence.parse(series.scheduleRule)

/**
 * Which zone this occurrence's name is derived in: its own `timeZone`, then the series',
 * then [fallback].
 */
fun OccurrenceDetail.namingZone(fallback: ZoneId): ZoneId =
    ConvocatoriaZones.naming(occurrence.timeZone, series.timeZone, fallback)

/** What a row shows for this occurrence, in the given dialect and the naming zone. */
fun OccurrenceDetail.retaName(
    dialect: OnePadelDialect,
    zone: ZoneId,
): RetaName.Display = ConvocatoriaNames.display(displayTitle, occurrence.startsAtInstant, recurrence, dialect, namingZone(zone))
