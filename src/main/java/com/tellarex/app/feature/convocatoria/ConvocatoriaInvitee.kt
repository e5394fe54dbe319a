package com.tellarex.app.feature.convocatoria

import com.tellarex.engine.PersonID

/**
 * A person offered in the Invitar sheet (personId + name). Both the initial
 * friends chips and the people-search results map onto this one shape.
 */
data class ConvocatoriaInvitee(
    val personId: PersonID,
    val name: String,
)
