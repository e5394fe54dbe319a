package com.tellarex.app.feature.setup

import com.tellarex.core.model.PlayerInput
import com.tellarex.engine.PersonID
import java.text.Normalizer
import java.util.Locale

/**
 * La comparaison des noms du roster : deux noms sont les mêmes une fois repliés par [fold].
 */
object RosterNames {

    /**
     * Replie un nom pour la comparaison : espaces de bord retirés, accents retirés, minuscules.
     */
    fun fold(name: String): String = name.trim()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)

    /**
     * Les noms en doublon qui bloquent : un groupe de noms identiques passe seulement si chaque row
     * porte une identité distincte et que toutes sont des comptes.
     */
    fun blockingDuplicates(
        rows: List<PlayerInput>,
        isAccount: (PersonID) -> Boolean
    ): List<String> = groups(rows)
        .filter { it.size > 1 }
        .mapNotNull { identical ->
            val identities = identical.mapNotNull { it.personID }
            // Example: two "Ana" rows with distinct account identities pass. The same identity
            // twice, a missing identity, or a non-account blocks the group.
            val sanctioned = identities.size == identical.size &&
                identities.toSet().size == identities.size &&
                identities.all(isAccount)
            // One entry per blocking group, spelled as its first row, trimmed.
            if (sanctioned) null else identical.first().name.trim()
        }

    /** Une row a besoin d'un numéro si elle n'a pas d'identité ou que son identité n'a pas de photo. */
    private fun needsMark(hasPhoto: (PersonID) -> Boolean, input: PlayerInput): Boolean =
        input.personID?.let(hasPhoto) != true

    /**
     * Numérote les homonymes qui ont besoin d'une marque (" (1)", " (2)"…), quand au moins deux
     * d'entre eux en ont besoin. Les noms uniques et les identités restent intacts.
     */
    fun numberHomonymAccounts(
        rows: List<PlayerInput>,
        hasPhoto: (PersonID) -> Boolean
    ): List<PlayerInput> {
        // Rows with a photo are never numbered and do not count toward the threshold.
        val marked = rows.filter { needsMark(hasPhoto, it) }
        val markedTotal = marked.groupingBy { fold(it.name) }.eachCount()
        val allTotal = rows.groupingBy { fold(it.name) }.eachCount()
        val placed = mutableMapOf<String, Int>()
        return rows.map { input ->
            val key = fold(input.name)
            // Example: three "Léo" rows, one with a photo, give "Léo (1)" and "Léo (2)" in row
            // order, and the photo row keeps its name. If only one row needs a mark, none is
            // numbered.
            if (key.isNotEmpty() && (allTotal[key] ?: 0) > 1 && (markedTotal[key] ?: 0) > 1 && needsMark(hasPhoto, input)) {
                val index = (placed[key] ?: 0) + 1
                placed[key] = index
                // The counter is kept per folded name, so "Éva" and "eva" share one sequence.
                input.copy(name = input.name.trim() + " (" + index + ")")
            } else {
                input
            }
        }
    }

    /** Les rows groupées par nom replié ; les noms vides ne forment pas de groupe. */
    private fun groups(rows: List<PlayerInput>): List<List<PlayerInput>> = rows
        .filter { fold(it.name).isNotEmpty() }
        .groupBy { fold(it.name) }
        .values
        .toList()
}
