package com.tellarex.app.feature.court

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

import com.tellarex.core.organizer.MatchScore
import com.tellarex.engine.CourtSide

/**
 * Both properties are Compose state, so reading them during composition triggers recomposition on
 * change.
 */
class ScoreCapture(entries: List<ScoreEntry>, selected: ScoreField?) {

    var entries: List<ScoreEntry> by mutableStateOf(entries)
        private set

    var selected: ScoreField? by mutableStateOf(selected)

    /**
     * An empty list counts as incomplete, although all() alone would return true.
     */
    fun isComplete(): Boolean = entries.isNotEmpty() && entries.all { it.isComplete }

    /**
     * Entries missing either value are dropped. The winner is kept only on a tie such as 6-6.
     */
    fun getScores(): List<MatchScore> = entries.mapNotNull { entry ->
        val value1 = entry.value1
        val value2 = entry.value2
        if (value1 == null || value2 == null) null
        else MatchScore(
            entry.id,
            value1,
            value2,
            if (entry.isTied) entry.winner else null,
        )
    }

    val hasTieWithoutWinner: Boolean get() = entries.any { it.isTied && it.winner == null }

    fun chooseWinner(index: Int, side: CourtSide?) {
        val entry = entries.getOrNull(index) ?: return
        // The list is replaced rather than mutated so the state change is seen. An out-of-range
        // index is ignored.
        entries = entries.toMutableList().also { it[index] = entry.copy(winner = side) }
    }

    /** Remplit l'équipe cliquée, sinon la première case vide, sinon ne fait rien. */
    fun writeFillingGaps(value: Int) {
        val target = selected ?: nextEmptyField() ?: return
        write(value, target)
        // After the last entry's second field, this falls back to the first empty field, or null.
        selected = next(target) ?: nextEmptyField()
    }

    /** Remplit strictement dans l'ordre. */
    fun writeInOrder(value: Int) {
        val target = selected ?: return
        write(value, target)
        // Stays on the last field, so later writes overwrite it.
        selected = next(target) ?: target
    }

    fun nextEmptyField(): ScoreField? {
        for (i in entries.indices) {
            if (entries[i].text1.isEmpty()) return ScoreField(i, true)
            if (entries[i].text2.isEmpty()) return ScoreField(i, false)
        }
        return null
    }

    private fun next(field: ScoreField): ScoreField? {
        if (field.isPair1) return ScoreField(field.entry, false)
        val nextEntry = field.entry + 1
        return if (nextEntry < entries.size) ScoreField(nextEntry, true) else null
    }

    private fun write(value: Int, field: ScoreField) {
        val entry = entries.getOrNull(field.entry) ?: return
        val updated = if (field.isPair1) entry.copy(text1 = value.toString())
        else entry.copy(text2 = value.toString())
        entries = entries.toMutableList().also { it[field.entry] = updated }
    }

    /**
     * Restore takes the last two items as the selection, where -1 means none. For example, 14
     * items give (14 - 2) / 6 = 2 entries.
     */
    companion object {
        // Sérialisée à plat : 6 champs par entrée, puis l'index et le côté de la case sélectionnée.
        val Saver: Saver<ScoreCapture, Any> = listSaver(
            save = { capture ->
                capture.entries.flatMap { entry ->
                    listOf(entry.id, entry.pair1, entry.pair2, entry.text1, entry.text2, entry.winner?.rawValue ?: "")
                } + listOf(capture.selected?.entry ?: -1, capture.selected?.isPair1 ?: true)
            },
            restore = { saved ->
                val selIndex = saved[saved.size - 2] as Int
                val entries = saved.dropLast(2).chunked(6).map { entry ->
                    ScoreEntry(
                        id = entry[0] as String,
                        pair1 = entry[1] as String,
                        pair2 = entry[2] as String,
                        text1 = entry[3] as String,
                        text2 = entry[4] as String,
                        winner = CourtSide.fromRawValue(entry[5] as String),
                    )
                }
                ScoreCapture(entries, if (selIndex >= 0) ScoreField(selIndex, saved.last() as Boolean) else null)
            },
        )
    }
}
