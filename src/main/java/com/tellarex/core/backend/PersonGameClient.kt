package com.tellarex.core.backend

import com.tellarex.core.results.OnePadelPersonGame
import com.tellarex.engine.PersonID

/**
 * Acceso al backend de `.game`: ficha de juego de una persona y la preferencia de
 * visibilidad del propio juego.
 */
interface PersonGameClient {

    /** La ficha de juego de una persona; null = sin dato. */
    suspend fun fetchPersonGame(personId: PersonID): OnePadelPersonGame?

    /** La opción de visibilidad del juego del dueño. */
    suspend fun gameVisibleSetting(): Boolean

    /** Guarda la opción de visibilidad. */
    suspend fun setGameVisible(enabled: Boolean)
}
