package com.tellarex.app.platform.convocatoria

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.tellarex.core.series.ConvocatoriaPlaceMatch
import com.tellarex.core.series.ConvocatoriaPlaceSearcher
import com.tellarex.core.series.ConvocatoriaPlaceSuggestion
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Implementación Android de [ConvocatoriaPlaceSearcher] sobre el [Geocoder] del sistema.
 *
 * - API 33+: [Geocoder.getFromLocationName] con callback, envuelto en `suspendCancellableCoroutine`.
 * - Versiones anteriores: la llamada es bloqueante; se ejecuta en [Dispatchers.IO].
 *
 * Cada búsqueda sustituye las direcciones guardadas; [resolve] devuelve `null` si la sugerencia
 * ya no está entre ellas.
 */
class GeocoderPlaceSearcher(context: Context) : ConvocatoriaPlaceSearcher {

    /**
     * The locale is read once, at construction; later changes to the device locale don't affect
     * results.
     */
    private val geocoder = Geocoder(context, Locale.getDefault())

    /** Últimas direcciones halladas, por ID, para [resolve]. Se sobrescribe en cada [search]. */
    private var found: Map<Int, Address> = emptyMap()
    /**
     * Never reset, so an ID from an earlier search can't match an address from a newer one, and
     * resolve returns null instead of the wrong place.
     */
    private var nextId = 0

    override suspend fun search(query: String): List<ConvocatoriaPlaceSuggestion> {
        // Same exception type as geocoder errors, so callers handle a single failure case.
        if (!Geocoder.isPresent()) throw IOException("Geocoder no disponible")

        val addresses = addresses(query)
        val map = mutableMapOf<Int, Address>()
        val suggestions = addresses.map { address ->
            val id = nextId++
            map[id] = address
            // Falls back to the query when no candidate has letters, e.g. a feature name that is
            // only a number.
            val name = title(address) ?: query
            ConvocatoriaPlaceSuggestion(
                id = id,
                title = name,
                // La línea completa como secundario, salvo que repita el título.
                subtitle = address.getAddressLine(0)?.takeIf { it != name }.orEmpty(),
            )
        }
        // Replaced only after the whole list is built; if addresses throws, the previous results
        // stay resolvable.
        found = map
        return suggestions
    }

    override suspend fun resolve(suggestion: ConvocatoriaPlaceSuggestion): ConvocatoriaPlaceMatch? {
        val address = found[suggestion.id] ?: return null
        return ConvocatoriaPlaceMatch(
            // Si la dirección no da un nombre con letras, se usa el título de la sugerencia.
            name = title(address) ?: suggestion.title,
            address = address.getAddressLine(0),
            latitude = address.latitude.takeIf { address.hasLatitude() },
            longitude = address.longitude.takeIf { address.hasLongitude() },
        )
    }

    /**
     * Primer nombre de la dirección que contenga alguna letra, entre el nombre del punto,
     * el local y la calle; `null` si ninguno lo cumple.
     */
    private fun title(address: Address): String? =
        listOf(address.featureName, address.premises, address.thoroughfare)
            .firstNotNullOfOrNull { it?.takeIf { candidate -> candidate.any(Char::isLetter) } }

    /** Direcciones que el geocoder encuentra para [query], como mucho [MAX_RESULTS]. */
    private suspend fun addresses(query: String): List<Address> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine { cont ->
                geocoder.getFromLocationName(
                    query,
                    MAX_RESULTS,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: List<Address>) {
                            // Ignores late callbacks after cancellation, since resuming a finished
                            // continuation throws.
                            if (cont.isActive) cont.resume(addresses.toList())
                        }
                        override fun onError(errorMessage: String?) {
                            // A null message is replaced so the exception always has text.
                            if (cont.isActive) cont.resumeWithException(IOException(errorMessage ?: "Geocoder"))
                        }
                    },
                )
            }
        } else {
            // La API antigua bloquea el hilo que la llama.
            withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query, MAX_RESULTS).orEmpty()
            }
        }

    private companion object {
        /**
         * Upper bound on results requested, applied on both API paths.
         */
        const val MAX_RESULTS = 6
    }
}
