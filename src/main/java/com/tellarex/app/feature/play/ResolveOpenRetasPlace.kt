package com.tellarex.app.feature.play

import androidx.compose.runtime.MutableState
import com.tellarex.core.series.ConvocatoriaPlaceSearch
import com.tellarex.core.series.ConvocatoriaPlaceSuggestion
import com.tellarex.core.series.OpenRetasLocationModel

/**
 * Resuelve la sugerencia tocada en el selector de lugar (pide sus coordenadas) y, si llega,
 * fija ese lugar como origen y cierra el selector. Al terminar limpia el estado de "resolviendo".
 */
internal suspend fun resolveOpenRetasPlace(
    search: ConvocatoriaPlaceSearch,
    suggestion: ConvocatoriaPlaceSuggestion,
    vm: OpenRetasViewModel,
    onDismiss: () -> Unit,
    resolvingId: MutableState<Int?>,
) {
    // A null result and a missing coordinate both count as a failed resolution.
    val coordinate = search.resolve(suggestion)?.coordinate
    // The resolving state is cleared whether or not coordinates arrived. On failure the selector
    // stays open for another pick.
    resolvingId.value = null
    coordinate?.let {
        vm.pin(
            OpenRetasLocationModel.PinnedPlace(
                suggestion.title,
                it.latitude,
                it.longitude,
            ),
        )
        onDismiss()
    }
}
