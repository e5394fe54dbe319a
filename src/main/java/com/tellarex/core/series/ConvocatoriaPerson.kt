package com.tellarex.core.series

import com.tellarex.engine.PersonID

/** A person an organizer can put on a convocatoria. */
data class ConvocatoriaPerson(
    val id: PersonID,
    val name: String,
    val photoUrl: String? = null,
    val hasAccount: Boolean = false,
    /** How often this person has been put on a game. */
    val uses: Int = 0,
    /** When they were last added, millis since epoch. 0 if never. */
    val lastUsedEpochMillis: Long = 0,
)
