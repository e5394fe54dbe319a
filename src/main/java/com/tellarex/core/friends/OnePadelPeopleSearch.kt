package com.tellarex.core.friends

import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.people.OnePadelPerson
import com.tellarex.core.results.OnePadelRival
import com.tellarex.engine.NameCollator
import com.tellarex.engine.PersonID

// El buscador del libro. Encuentra a jugadores por fragmento de nombre
// en DOS sitios a la vez:
//
//  1. Las personas que ya conoces.
//  2. Tus rivales conocidos (los del historial) — gente con la que ya
//     jugaste partidos.
object OnePadelPeopleSearch {

    /**
     * meetings is 0 for book people absent from the rivals list.
     */
    data class Hit(
        val personId: PersonID,
        val name: String,
        val hasAccount: Boolean,
        val photoUrl: String?,
        val meetings: Int,
    )

    fun search(
        query: String,
        people: List<OnePadelPerson>,
        rivals: List<OnePadelRival>,
        excluding: PersonID? = null,
        hidden: Set<PersonID> = emptySet(),
        limit: Int = 30,
        collator: NameCollator = NameCollator.default,
    ): List<Hit> {
        // Una consulta vacía no busca nada.
        val needle = OnePadelPeopleBook.fold(query)
        /**
         * Query and names go through the same fold; a query that folds to empty returns nothing.
         */
        if (needle.isEmpty()) return emptyList()

        // Indexa los rivales conocidos por si les salimos al paso.
        val meetingsById = java.util.LinkedHashMap<PersonID, Int>()
        /**
         * Only the first entry per rival id counts if the list repeats one.
         */
        rivals.forEach { meetingsById.putIfAbsent(it.personID, it.meetings) }

        val hits = java.util.LinkedHashMap<PersonID, Hit>()

        // 1. Tu libro: las personas que ya conoces.
        people.forEach { person ->
            if (person.id == excluding || person.id in hidden) return@forEach
            if (needle !in OnePadelPeopleBook.fold(person.name)) return@forEach
            hits[person.id] = Hit(
                personId = person.id,
                name = person.name,
                hasAccount = person.hasAccount,
                photoUrl = person.photoURL,
                meetings = meetingsById[person.id] ?: 0,
            )
        }

        // 2. Tus rivales conocidos que aún no salieron.
        rivals.forEach { rival ->
            if (rival.personID == excluding) return@forEach
            // A book entry wins over the same rival, keeping its account and photo.
            if (rival.personID in hits || rival.personID in hidden) return@forEach
            if (needle !in OnePadelPeopleBook.fold(rival.displayName)) return@forEach
            // Rivals carry no account or photo, so they sort after account holders.
            hits[rival.personID] = Hit(
                personId = rival.personID,
                name = rival.displayName,
                hasAccount = false,
                photoUrl = null,
                meetings = rival.meetings,
            )
        }

        // Jugadores con cuenta antes que el resto; luego por partidos y
        // nombre.
        val ordered = hits.values.sortedWith(
            compareByDescending<Hit> { it.hasAccount }
                .thenByDescending { it.meetings }
                .then { a, b -> collator.compare(a.name, b.name) },
        )
        /**
         * Limit applies after sorting so the best hits survive; a negative limit throws.
         */
        return ordered.take(limit)
    }
}
