package com.tellarex.app.feature.setup

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.tellarex.core.model.PlayerInput
import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.PersonID
import com.tellarex.engine.PlayerClub
import com.tellarex.engine.PlayerGender
import kotlin.math.max

/**
 * L'édition du roster du setup — comment il [grandit](grow), comment on [choisit](choose) un
 * joueur, comment on [le retire](remove) — sans le moindre Compose. Chaque fonction prend les
 * rows et rend les rows suivantes.
 */
object RosterEditing {

    /**
     * Sauvegarde les rows sous forme de listes de chaînes (`id`, `name`, identité, sexe, club) ;
     * une chaîne vide tient lieu de valeur absente.
     */
    val saver: Saver<List<PlayerInput>, Any> = listSaver(
        save = { rows ->
            rows.map { listOf(it.id, it.name, it.personID?.rawValue ?: "", it.gender?.rawValue ?: "", it.club?.rawValue ?: "") }
        },
        restore = { saved ->
            saved.map { row ->
                val cells = row as List<String>
                // Restore expects each saved row in the order written by save: id, name, identity,
                // gender, club; an empty cell becomes null.
                PlayerInput(
                    id = cells[0],
                    name = cells[1],
                    personID = cells[2].ifEmpty { null }?.let(::PersonID),
                    gender = PlayerGender.fromRawValue(cells[3]),
                    club = PlayerClub.fromRawValue(cells[4])
                )
            }
        }
    )

    /** Le nombre de rows d'une grille vierge pour ce format : au moins 4, pair en paires fixes. */
    fun minimumRows(descriptor: FormatDescriptor): Int {
        // Example: minimumPlayers 2 gives 4, and minimumPlayers 5 gives 5.
        val floor = max(4, descriptor.minimumPlayers)
        // With fixed pairs an odd floor is rounded up, so 5 becomes 6.
        return if (descriptor.hasFixedPairs && floor % 2 != 0) floor + 1 else floor
    }

    /** Une row vierge : nom vide, sans identité, sans sexe, sans club. */
    fun blank(): PlayerInput = PlayerInput(name = "")

    /** Une row porte-t-elle une saisie ? Un nom vide ou blanc n'en est pas une. */
    fun isFilled(row: PlayerInput): Boolean = row.name.isNotBlank()

    /** La grille qu'on voit à l'ouverture : le roster repris, complété des rows vierges du format. */
    fun initial(saved: List<PlayerInput>, descriptor: FormatDescriptor): List<PlayerInput> =
        grow(saved.toMutableList().apply { while (size < minimumRows(descriptor)) add(blank()) }, descriptor.hasFixedPairs)

    /** Ajoute une row vierge en fin de liste dès que la dernière est remplie. */
    fun grow(rows: List<PlayerInput>, fixedPairs: Boolean): List<PlayerInput> {
        val grown = rows.toMutableList()
        // A blank or missing last row adds nothing, so at most one filled-triggered row is
        // appended per call.
        if (grown.lastOrNull()?.let { isFilled(it) } == true) grown.add(blank())
        // en paires fixes, le nombre de rows reste pair
        if (fixedPairs && grown.size % 2 != 0) grown.add(blank())
        return grown
    }

    /** Une row n'est retirable que si elle porte un nom ou une identité. */
    fun canRemove(rows: List<PlayerInput>, index: Int): Boolean {
        val row = rows.getOrNull(index) ?: return false
        // A row with an identity but a blank name can still be removed.
        return isFilled(row) || row.personID != null
    }

    /**
     * Retire la row, garde la liste au minimum du format, puis la fait regrandir.
     */
    fun remove(rows: List<PlayerInput>, index: Int, descriptor: FormatDescriptor): List<PlayerInput> {
        // An out-of-range index or an empty row returns the same list untouched.
        if (!canRemove(rows, index)) return rows
        val minimum = minimumRows(descriptor)
        val pruned = rows.toMutableList().apply {
            removeAt(index)
            // En paires fixes, une dernière row vierge au-delà du minimum saute pour retrouver un nombre pair.
            if (descriptor.hasFixedPairs && size % 2 != 0 && size > minimum && !isFilled(last())) {
                removeAt(lastIndex)
            }
            while (size < minimum) add(blank())
        }
        // Example with fixed pairs and minimum 4: rows A, B, C, D, E and a blank, with A removed,
        // become B, C, D, E. Grow then adds two blanks and ends at 6.
        return grow(pruned, descriptor.hasFixedPairs)
    }

    /**
     * Renomme la row (les sauts de ligne deviennent des espaces). L'identité reste accrochée tant
     * que c'est celle du viewer ou que le nouveau nom correspond, à la casse près, au nom connu de
     * la personne ; sinon elle est détachée.
     */
    fun rename(
        rows: List<PlayerInput>,
        index: Int,
        text: String,
        people: SetupPeople,
        descriptor: FormatDescriptor
    ): List<PlayerInput> {
        val row = rows.getOrNull(index) ?: return rows
        // CRLF is replaced first so it yields one space, not two.
        val name = text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ')
        val established = row.personID
        // If the person's name is unknown, personName gives null and the identity stays. The check
        // ignores case but not accents, and compares against the trimmed text.
        val stillMatches = established == null || people.viewer?.personId == established ||
            people.personName(established)?.equals(name.trim(), ignoreCase = true) != false
        // The name is stored as typed, untrimmed; only line breaks were replaced.
        val edited = row.copy(name = name, personID = if (stillMatches) established else null)
        val grown = rows.toMutableList().apply { this[index] = edited }
        return grow(grown, descriptor.hasFixedPairs)
    }

    /**
     * Valide une suggestion : nom et identité écrits ensemble. [rememberedGender] ne s'applique
     * que sur une row encore sans sexe.
     */
    fun choose(
        rows: List<PlayerInput>,
        index: Int,
        suggestion: SetupSuggestion,
        descriptor: FormatDescriptor,
        rememberedGender: PlayerGender? = null
    ): List<PlayerInput> {
        val row = rows.getOrNull(index) ?: return rows
        // Any earlier name and identity are overwritten, while a gender already set on the row
        // wins over the remembered one.
        val chosen = row.copy(
            name = suggestion.name,
            personID = suggestion.personId,
            gender = row.gender ?: rememberedGender
        )
        val grown = rows.toMutableList().apply { this[index] = chosen }
        return grow(grown, descriptor.hasFixedPairs)
    }

    /**
     * Place le viewer dans la première row non remplie, ou l'ajoute en fin de liste s'il n'y en a
     * pas.
     */
    fun addSelf(
        rows: List<PlayerInput>,
        viewer: SetupViewer,
        descriptor: FormatDescriptor,
        rememberedGender: PlayerGender? = null
    ): List<PlayerInput> {
        val me = PlayerInput(name = viewer.name, personID = viewer.personId, gender = rememberedGender)
        // Only the name decides emptiness, so a row with an identity but a blank name is taken
        // over.
        val firstEmpty = rows.indexOfFirst { !isFilled(it) }
        // With no empty row the viewer is appended, and grow may then add blanks after it.
        val grown = if (firstEmpty >= 0) rows.toMutableList().apply { this[firstEmpty] = me } else rows + me
        return grow(grown, descriptor.hasFixedPairs)
    }

    /** Les sexes à mémoriser : ceux des rows qui portent à la fois une identité et un sexe. */
    fun gendersToRemember(rows: List<PlayerInput>): List<Pair<PersonID, PlayerGender>> =
        rows.mapNotNull { row ->
            val personID = row.personID ?: return@mapNotNull null
            // Rows without a gender are skipped. The same person can appear more than once if
            // several rows carry them.
            row.gender?.let { personID to it }
        }

    /**
     * Le viewer est-il déjà dans le roster ? Par identité, ou par une row remplie dont le nom
     * replié est celui du viewer.
     */
    fun containsViewer(rows: List<PlayerInput>, viewer: SetupViewer?): Boolean {
        viewer ?: return false
        // An identity match counts even when the row's name is blank.
        if (rows.any { it.personID == viewer.personId }) return true
        val mine = RosterNames.fold(viewer.name)
        // A viewer name that folds to empty never matches by name.
        return mine.isNotEmpty() && rows.any { row ->
            isFilled(row) && RosterNames.fold(row.name) == mine
        }
    }
}
