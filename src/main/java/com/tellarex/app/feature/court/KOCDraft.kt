package com.tellarex.app.feature.court

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.tellarex.engine.CourtSide
import kotlin.math.max

/**
 * The court screen's two-team KOC draft. Kept in saveable state through [MapSaver].
 */
internal data class KOCDraft(
    val text1: String = "",
    val text2: String = "",
    val winner: CourtSide? = null,
) {
    val value1: Int? get() = ScoreEntry.parse(text1)
    val value2: Int? get() = ScoreEntry.parse(text2)

    /** Ready only when both values and a winner are set. */
    val isReady: Boolean get() = value1 != null && value2 != null && winner != null

    /** Adjust one team's value by a delta, clamped at 0; an unreadable value becomes 0. */
    fun adjusted(isPair1: Boolean, delta: Int): KOCDraft {
        // An unreadable text resets to 0 and ignores the delta. Otherwise the result floors at 0:
        // "2" with -3 gives "0", "2" with +1 gives "3".
        val value = ScoreEntry.parse(if (isPair1) text1 else text2)?.let { max(0, it + delta) } ?: 0
        return if (isPair1) copy(text1 = value.toString())
        else copy(text2 = value.toString())
    }

    companion object {
        /**
         * The per-leaf drafts, flattened into a list of four entries per leaf. A `CourtSide`
         * round trips as its ordinal (`-1` means no winner); Compose has no Saver for
         * `SnapshotStateMap`, so a List crosses the saveable boundary instead.
         */
        val MapSaver: Saver<SnapshotStateMap<Int, KOCDraft>, Any> =
            listSaver(
                save = { drafts ->
                    drafts.flatMap { (leaf, draft) ->
                        listOf(leaf, draft.text1, draft.text2, draft.winner?.ordinal ?: -1)
                    }
                },
                restore = { saved ->
                    mutableStateMapOf<Int, KOCDraft>().apply {
                        // Save writes exactly four values per leaf in this order, so every chunk
                        // is full and each cast matches its slot. A saved -1 gives null from
                        // getOrNull, meaning no winner. Reordering CourtSide changes which side a
                        // saved ordinal restores to.
                        saved.chunked(4).forEach { (leaf, text1, text2, winnerOrdinal) ->
                            put(
                                leaf as Int,
                                KOCDraft(
                                    text1 = text1 as String,
                                    text2 = text2 as String,
                                    winner = CourtSide.entries.getOrNull(winnerOrdinal as Int),
                                ),
                            )
                        }
                    }
                },
            )
    }
}
