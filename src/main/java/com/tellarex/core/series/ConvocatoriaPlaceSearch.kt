package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSiteRule
import com.tellarex.core.backend.ConvocatoriaSiteText
import com.tellarex.core.backend.ConvocatoriaVenue

import java.text.BreakIterator
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Búsqueda viva del lugar: cada cambio del texto re-consulta tras una pausa,
 * cancelando la petición que se queda atrás, y al tocar una sugerencia se
 * resuelve en un lugar exacto.
 */
class ConvocatoriaPlaceSearch(
    private val searcher: ConvocatoriaPlaceSearcher,
    private val scope: CoroutineScope,
    private val debounceMillis: Long = 300,
) {
    /** Estado observable para la lista de sugerencias y la resolución del toque. */
    data class State(
        val suggestions: List<ConvocatoriaPlaceSuggestion> = emptyList(),
        val isResolving: Boolean = false,
        val failed: Boolean = false,
    )

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    private var lastQuery = ""
    private var latestSearch: Job? = null

    /**
     * Recibe el texto del campo: cancela la búsqueda pendiente y lanza otra
     * tras la pausa.
     */
    fun update(query: String) {
        val trimmed = query.trim()
        // Text equal to the last query after trimming, such as an added trailing space, keeps the
        // pending search.
        if (trimmed == lastQuery) return
        lastQuery = trimmed

        // Lo que corre por detrás pierde su interés nada más escribir otra tecla.
        latestSearch?.cancel()
        mutableState.update { it.copy(failed = false) }
        // Por debajo de dos caracteres no se consulta.
        if (trimmed.codePointCount(0, trimmed.length) < 2) {
            mutableState.update { it.copy(suggestions = emptyList()) }
            return
        }

        latestSearch = scope.launch {
            // The pause runs inside the job, so a keystroke during it cancels before the searcher
            // is called.
            delay(debounceMillis)
            try {
                val found = searcher.search(trimmed)
                mutableState.update { it.copy(suggestions = found.take(MAX_SUGGESTIONS)) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(suggestions = emptyList(), failed = true) }
            }
        }
    }

    /** Olvida la consulta anterior y vacía las sugerencias. */
    fun clear() {
        // Resetting lastQuery lets the same text trigger a new search afterwards.
        lastQuery = ""
        latestSearch?.cancel()
        mutableState.update { it.copy(suggestions = emptyList(), failed = false) }
    }

    /** Resuelve la sugerencia tocada en un lugar exacto; null si no hay resultado o falla. */
    suspend fun resolve(suggestion: ConvocatoriaPlaceSuggestion): ConvocatoriaVenue? {
        mutableState.update { it.copy(isResolving = true) }
        return try {
            val match = searcher.resolve(suggestion)
            match?.let { venue(it, suggestion.title, suggestion.subtitle) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed resolve leaves the current suggestions in place.
            mutableState.update { it.copy(failed = true) }
            null
        } finally {
            // Runs on success, failure and cancellation, so isResolving never stays true.
            mutableState.update { it.copy(isResolving = false) }
        }
    }

    companion object {
        /** Número máximo de sugerencias mostradas. */
        const val MAX_SUGGESTIONS = 6

        fun venue(match: ConvocatoriaPlaceMatch, fallbackTitle: String, fallbackSubtitle: String): ConvocatoriaVenue {
            // Los datos del lugar van primero; si faltan, se usa el texto de la sugerencia.
            val titulo = ConvocatoriaSiteText.line(match.name)
                ?: ConvocatoriaSiteText.line(fallbackTitle) ?: fallbackTitle
            // A multi-line address becomes one line joined with commas.
            val subtitle = match.address
                ?.let { ConvocatoriaSiteText.line(it.replace("\n", ", ")) }
                ?: ConvocatoriaSiteText.line(fallbackSubtitle)
            // The coordinate is kept only when both values exist and pass isValid.
            val coordinate = if (match.latitude != null && match.longitude != null) {
                ConvocatoriaVenue.Coordinate(match.latitude, match.longitude)
                    .takeIf { it.isValid }
            } else null
            return ConvocatoriaVenue(
                name = clip(titulo, ConvocatoriaSiteRule.MAX_NAME_LENGTH),
                address = subtitle?.let { clip(it, ConvocatoriaSiteRule.MAX_ADDRESS_LENGTH) },
                coordinate = coordinate,
            )
        }

        /** Recorta el texto al límite sin partir caracteres. */
        fun clip(text: String, limit: Int): String {
            if (ConvocatoriaSiteText.length(text) <= limit) return text

            val iterador = BreakIterator.getCharacterInstance()
            iterador.setText(text)

            var inicio = 0
            var fin = iterador.next()
            // Advance over whole character clusters while the prefix stays within the limit in
            // code points; "abcde" with limit 3 gives "abc".
            while (fin != BreakIterator.DONE && text.codePointCount(0, fin) <= limit) {
                inicio = fin
                fin = iterador.next()
            }
            // If the first cluster already exceeds the limit, the result is empty.
            return text.substring(0, inicio).trim()
        }
    }
}
