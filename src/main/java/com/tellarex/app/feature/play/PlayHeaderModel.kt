package com.tellarex.app.feature.play

import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.series.OnePadelPlayNow

/**
 * Todo lo que la cabecera de Juega necesita para pintarse, reunido en un solo modelo plano.
 */
data class PlayHeaderModel(
    val organizer: OrganizerState,
    val hasTournament: Boolean,
    val isPreparation: Boolean,
    val now: OnePadelPlayNow,
    val hasNothingToShow: Boolean,
    val firstName: String?,
)
