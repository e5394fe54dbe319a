package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ConvocatoriaSiteRule
import com.tellarex.core.model.OnePadelDialect
import java.time.Instant
import java.time.ZoneId

/**
 * The editable state of one convocatoria date. Keeps both the initial values and the current edits.
 */
data class ConvocatoriaDateDraft(
    val recurrence: OnePadelRecurrence,
    val seriesTitle: String,
    val initialAlias: String,
    val alias: String,
    val initialStartsAt: Instant,
    val startsAt: Instant,
    val initialCapacity: Int,
    val capacity: Int,
    /** Players currently holding a place on the date. */
    val taken: Int,
    /** Players the organiser added by hand; the capacity may not drop below them. */
    val manualEntries: Int,
    val initialSite: ConvocatoriaSite,
    val site: ConvocatoriaSiteDraft,
    val zone: ZoneId
) {
    /**
     * True only for the ONCE recurrence; any other recurrence value gives false.
     */
    val isOnce: Boolean get() = recurrence == OnePadelRecurrence.ONCE

    /**
     * Built from the edited startsAt, not initialStartsAt, so the name follows the current edit
     * before it is saved. The recurrence and the draft's own zone also feed in, so one date can
     * read differently per dialect.
     */
    fun name(dialect: OnePadelDialect): String = ConvocatoriaNames.name(startsAt, recurrence, dialect, zone)

    /** Whether the capacity drops below the players already taken, so the save would demote some of them. */
    val demotes: Boolean get() = capacity < taken

    /** Whether the capacity drops below the manual entries; such a save is refused. */
    val manualOverflow: Boolean get() = capacity < manualEntries

    /** Whether the site edit left something broken — the [ConvocatoriaSiteDraft.problem] that blocks the save. */
    val problem: ConvocatoriaSiteRule? get() = site.problem

    /** Whether the save can go: demotion does not block it, a manual overflow or a site problem does. */
    val canSave: Boolean get() = !manualOverflow && problem == null
}
