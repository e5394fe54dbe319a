package com.tellarex.app.feature.tournament

import androidx.compose.ui.geometry.Size
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Layout of the result photo's player table: which columns are shown, over
 *  how many side-by-side panels, at what row height. One panel is tried
 *  first, then two; for each, the row heights are tried from largest to
 *  smallest, and the less important columns (first difference, then the
 *  face) are dropped when a panel is too narrow. If nothing fits, two panels
 *  with rows shrunk to the available height are used. */
data class ResultTablePlan(
    val people: Int,
    val columns: List<Column>,
    val columnCount: Int,
    val rowHeight: Float,
) {
    enum class Column { RANK, FACE, NAME, POINTS, DIFFERENCE }

    /**
     * Rounds up so every player gets a row; 7 players over 2 panels gives 4 rows each, and a count
     * of 0 falls back to a single list.
     */
    val rowsPerColumn: Int
        get() = if (columnCount > 0) ceil(people.toDouble() / columnCount).toInt() else people

    /** Which player (0-based) sits in which panel, filled sequentially. */
    val rowRanges: List<IntRange>
        get() = if (columnCount > 1) {
            (0 until columnCount).map { index ->
                val starting = min(people, index * rowsPerColumn)
                // Ranges are clipped to people, so the last panel can be shorter; 7 players gives
                // 0..3 and 4..6.
                starting until min(people, starting + rowsPerColumn)
            }
        } else {
            listOf(0 until people)
        }

    val fontSize: Float
        get() = when {
            rowHeight >= 36f -> 16f
            rowHeight >= 32f -> 15f
            rowHeight >= 28f -> 13.5f
            else -> 12.5f
        }

    val faceSize: Float
        get() = max(18f, rowHeight - 10f)

    /**
     * The 60 matches the 32 + 28 that make subtracts before fitting rows.
     */
    val panelHeight: Float
        get() = rowsPerColumn * rowHeight + 60f

    companion object {
        /** Gutter between the two panels. */
        const val COLUMN_GUTTER = 20f

        val rowHeights = listOf(36f, 32f, 28f, 25f)

        val removable = listOf(Column.DIFFERENCE, Column.FACE)

        fun make(people: Int, format: ResultPhotoFormat): ResultTablePlan =
            make(people, format.tableArea)

        fun make(people: Int, area: Size): ResultTablePlan {
            // Negative counts are treated as an empty table.
            val people = max(0, people)
            // vertical space left for the rows
            val verticalSpace = area.height - 32f - HEADER_ROW_HEIGHT

            for (attempt in listOf(1, 2)) {
                val panels = attempt
                val panelWidth = (area.width - COLUMN_GUTTER * (panels - 1)) / panels
                val columns = fitting(panelWidth)
                for (height in rowHeights) {
                    // Truncates, so a partial row never counts; 300 of height at 36 holds 8 rows.
                    val perColumn = (verticalSpace / height).toInt()
                    if (people <= perColumn * panels) {
                        return ResultTablePlan(people, columns, panels, height)
                    }
                }
            }
            // last resort: two panels, rows shrunk to fit
            val panelWidth = (area.width - COLUMN_GUTTER) / 2f
            val rowsPerColumn = ceil(people / 2.0).toInt()
            // max(1, …) avoids dividing by zero with no players; the 18 floor can make rows
            // overflow the area.
            val height = max(18f, floor(verticalSpace / max(1, rowsPerColumn)).toFloat())
            return ResultTablePlan(people, fitting(panelWidth), 2, height)
        }

        fun fitting(width: Float): List<Column> {
            val selected = Column.entries.toMutableList()
            for (column in removable) {
                // Stops at the first fit; NAME, RANK and POINTS are kept even if still too wide.
                if (needed(selected) <= width) break
                selected.remove(column)
            }
            return selected
        }

        /**
         * All five columns need 26+26+100+44+44 plus 4 gaps of 8, so 272.
         */
        fun needed(columns: List<Column>): Float =
            columns.sumOf { width(it).toDouble() }.toFloat() + max(0, columns.size - 1) * CELL_SPACING

        fun width(column: Column): Float = when (column) {
            Column.RANK, Column.FACE -> 26f
            Column.NAME -> 100f
            Column.POINTS, Column.DIFFERENCE -> 44f
        }

        const val CELL_SPACING = 8f
        const val PANEL_PADDING = 16f
        const val HEADER_ROW_HEIGHT = 28f
    }
}
