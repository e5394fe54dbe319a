package com.tellarex.core.series

/**
 * Un sitio de la convocatoria: ocupado, en espera, libre o con la cara de una persona.
 */
sealed interface ConvocatoriaPlaceSlot {
    /**
     * Prefixes keep keys unique across kinds sharing an index: Taken 0 is "t0", Free 0 is "f0".
     */
    val key: String

    data class Taken(val index: Int, val isMe: Boolean) : ConvocatoriaPlaceSlot { override val key get() = "t$index" }
    data class Waiting(val index: Int) : ConvocatoriaPlaceSlot { override val key get() = "w$index" }
    data class Free(val index: Int) : ConvocatoriaPlaceSlot { override val key get() = "f$index" }
    data class Person(val face: ConvocatoriaFace) : ConvocatoriaPlaceSlot { override val key get() = "p${face.id}" }
}
