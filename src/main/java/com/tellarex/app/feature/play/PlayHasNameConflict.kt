package com.tellarex.app.feature.play

import com.tellarex.core.series.ConvocatoriasStore
import com.tellarex.core.series.OnePadelAgendaItem

/**
 * ¿Tiene esta convocatoria un conflicto de nombre? Lo responde el estado de `ConvocatoriasStore`.
 */
internal class PlayHasNameConflict(private val state: ConvocatoriasStore.State) :
    (OnePadelAgendaItem) -> Boolean {
    /**
     * Answers use the State captured at construction. A newer store state needs a new instance.
     */
    override fun invoke(item: OnePadelAgendaItem): Boolean = state.hasNameConflict(item)
}
