package com.tellarex.app.feature.play

import com.tellarex.core.series.ConvocatoriasStore
import com.tellarex.core.series.OnePadelAgendaItem

/**
 * Segundo uso en la pantalla de Juega de la misma comprobación de conflicto de nombre.
 */
internal class PlayHasNameConflictSecond(private val state: ConvocatoriasStore.State) :
    (OnePadelAgendaItem) -> Boolean {
    /**
     * This is the same check as PlayHasNameConflict, on a State captured at construction. Keep the
     * two in step.
     */
    override fun invoke(item: OnePadelAgendaItem): Boolean = state.hasNameConflict(item)
}
