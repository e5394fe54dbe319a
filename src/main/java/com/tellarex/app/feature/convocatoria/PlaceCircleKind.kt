package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.ConvocatoriaFace

/**
 * Lo que muestra el círculo de una plaza.
 */
sealed interface PlaceCircleKind {
    /** Nadie ocupa la plaza. */
    data object Free : PlaceCircleKind

    /** La persona que ocupa la plaza tiene cara que enseñar. */
    data class Person(val face: ConvocatoriaFace) : PlaceCircleKind

    /** Plaza ocupada; `isMe` indica si la ocupo yo. */
    data class Taken(val isMe: Boolean) : PlaceCircleKind

    /** Plaza en espera. */
    data object Waiting : PlaceCircleKind
}
