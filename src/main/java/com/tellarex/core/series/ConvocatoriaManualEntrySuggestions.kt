package com.tellarex.core.series

import com.tellarex.core.backend.OnePadelRosterName
import com.tellarex.engine.PersonID

/**
 * Chooses the few people worth suggesting while a name is still being typed,
 * leaving out names the roster already has.
 */
object ConvocatoriaManualEntrySuggestions {
    /**
     * Asks for more rows than needed, at least 30 (limit 10 asks for 60), because the roster-name
     * filter and the collapse drop rows before take. Collapse groups keep first-seen order, and a
     * missing photo groups with an empty one. In each group, matching preferred outranks having an
     * account, which outranks uses.
     */
    fun suggestions(
        people: ConvocatoriaPeople,
        query: String,
        rosterNameKeys: Set<String>,
        rosterPersonIds: Set<PersonID>,
        limit: Int = 5,
    ): List<ConvocatoriaPerson> = people.suggestions(
        matching = OnePadelRosterName.clean(query),
        excluding = rosterPersonIds,
        limit = maxOf(limit * 6, 30),
    )
        .filterNot { OnePadelRosterName.key(it.name) in rosterNameKeys }
        .let { collapsingLookalikes(it, people.myPersonId) }
        .take(limit)

    /**
     * Collapses only exact name+photo duplicates into one row, keeping the
     * [preferred] person first, then one with an account, then the most used
     * and most recently used.
     */
    fun collapsingLookalikes(
        people: List<ConvocatoriaPerson>,
        preferred: PersonID?,
    ): List<ConvocatoriaPerson> = people
        .groupBy { OnePadelRosterName.key(it.name) + "|" + it.photoUrl.orEmpty() }
        .mapNotNull { (_, group) ->
            group.maxWithOrNull(
                compareBy(
                    { it.id == preferred },
                    { it.hasAccount },
                    { it.uses },
                    { it.lastUsedEpochMillis },
                ),
            )
        }
}
