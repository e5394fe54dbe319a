package com.tellarex.core.results

import com.tellarex.engine.PersonID

/** Una persona con la que el titular se ha cruzado, y las veces que coincidieron en cancha. */
data class OnePadelRival(
    val personID: PersonID,
    /** Vacío si todavía no se le ha visto nombre. */
    val displayName: String,
    val meetings: Int,
    val wins: Int,
    val losses: Int,
    val ties: Int,
    val lastMetEpochMillis: Long?,
    /** Compañeros del titular en los cruces con esta persona. */
    val partnersSeen: List<String>,
)
