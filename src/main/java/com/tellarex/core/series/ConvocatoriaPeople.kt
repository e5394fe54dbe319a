package com.tellarex.core.series

import com.tellarex.engine.PersonID

/**
 * Where recurring-game editors look up people.
 */
interface ConvocatoriaPeople {
    /**
     * Nullable, so callers must handle having no own id to exclude or match.
     */
    val myPersonId: PersonID?

    /**
     * The people matching [matching] text, leaving out [excluding], at most
     * [limit] of them.
     */
    fun suggestions(
        matching: String?,
        excluding: Set<PersonID>,
        limit: Int,
    ): List<ConvocatoriaPerson>

    /**
     * Remembers [id] as a person with an account, under [name].
     */
    fun rememberAccount(id: PersonID, name: String?)
}
