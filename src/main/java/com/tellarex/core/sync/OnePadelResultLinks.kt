/*
 * Builds two web links to the same torneo page, one keyed by tournament id under "id" and one by
 * guest token under "g", each value passed through uuidParam first.
 */
package com.tellarex.core.sync

import com.tellarex.core.backend.OnePadelWebLinks
import com.tellarex.core.backend.uuidParam

object OnePadelResultLinks {
    private const val TOURNAMENT_PATH = "torneo"

    fun tournament(id: String): String =
        OnePadelWebLinks.url(TOURNAMENT_PATH, listOf("id" to uuidParam(id)))

    fun guestResult(token: String): String =
        OnePadelWebLinks.url(TOURNAMENT_PATH, listOf("g" to uuidParam(token)))
}
