package com.tellarex.core.people

import com.tellarex.core.model.PlayerInput
import com.tellarex.engine.PersonID

/**
 * Regles **pures** sobre noms repetits a la llista de files de jugadors. Cap d'elles toca persistència.
 */
object OnePadelRosterNames {
    /**
     * Noms (retallats) dels grups de files amb el mateix nom normalitzat que no es poden distingir: grups on
     * alguna fila no té persona, on es repeteix un `id`, o on algun `id` no és compte ([isAccount]).
     */
    fun blockingDuplicates(rows: List<PlayerInput>, isAccount: (PersonID) -> Boolean): List<String> =
        groups(rows).mapNotNull { group ->
            if (group.size <= 1) {
                return@mapNotNull null
            }
            val ids = group.mapNotNull { it.personID }
            // A group passes only if every row has a person, no id repeats and every id is an
            // account; two rows "Anna" with distinct account ids don't block.
            val allAccounts = ids.size == group.size && ids.toSet().size == ids.size && ids.all(isAccount)
            // Si totes les files són comptes diferents, el nom no és ambigu; si no, es retorna el text.
            if (allAccounts) null else group[0].name.trim()
        }

    /**
     * Marca amb (N) les files que comparteixen nom normalitzat i necessiten marca (sense persona vinculada o
     * sense foto segons [hasPhoto]), quan n'hi ha més d'una d'aquestes amb el mateix nom.
     */
    fun numberHomonymAccounts(
        rows: List<PlayerInput>,
        hasPhoto: (PersonID) -> Boolean = { false },
    ): List<PlayerInput> {
        val accountCountByName = rows
            .filter { needsMark(hasPhoto, it) }
            .groupingBy { OnePadelPeopleBook.fold(it.name) }
            .eachCount()
        val rawCountByName = rows.groupingBy { OnePadelPeopleBook.fold(it.name) }.eachCount()
        // Numbering is per folded name, starts at 1 and follows row order.
        val seen = mutableMapOf<String, Int>()
        return rows.map { row ->
            val key = OnePadelPeopleBook.fold(row.name)
            // Només es numeren els noms repetits; els de nom únic no es toquen.
            if ((rawCountByName[key] ?: 0) > 1 && (accountCountByName[key] ?: 0) > 1 && needsMark(hasPhoto, row)) {
                val n = (seen[key] ?: 0) + 1
                seen[key] = n
                // El número s'afegeix al nom retallat.
                row.copy(name = "${row.name.trim()} ($n)")
            } else {
                row
            }
        }
    }

    private fun needsMark(hasPhoto: (PersonID) -> Boolean, row: PlayerInput): Boolean {
        // A row without a linked person always needs a mark.
        val pid = row.personID ?: return true
        return !hasPhoto(pid)
    }

    /**
     * Rows whose folded name is empty are never grouped, so blank names never block.
     */
    private fun groups(rows: List<PlayerInput>): List<List<PlayerInput>> =
        rows.groupBy { OnePadelPeopleBook.fold(it.name) }
            .filterKeys { it.isNotEmpty() }
            .values.toList()
}
